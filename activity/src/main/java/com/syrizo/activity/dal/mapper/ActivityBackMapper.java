/*
 * Reads and updates the activity_back copies of activities: queryList fetches one object's copies
 * across several graphs, and batchUpdateStatus sets a single status on many rows in one statement.
 */
package com.syrizo.activity.dal.mapper;

import com.syrizo.activity.dal.entity.ActivityBack;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import tk.mybatis.mapper.common.Mapper;

public interface ActivityBackMapper extends Mapper<ActivityBack> {

    /**
     * graphIds must not be empty: the foreach writes the parentheses only around its items, so an
     * empty collection leaves IN with nothing after it.
     */
    @Select("<script>SELECT * FROM activity_back WHERE object_id = #{objectId} AND graph_id IN "
            + "<foreach collection='graphIds' item='id' open='(' separator=',' close=')'>#{id}</foreach></script>")
    List<ActivityBack> queryList(@Param("graphIds") Collection<Long> graphIds, @Param("objectId") String objectId);

    /**
     * Returns the number of rows updated. ids must not be empty, for the same reason as in
     * queryList.
     */
    @Update("<script>UPDATE activity_back SET act_status = #{status} WHERE id IN "
            + "<foreach collection='ids' item='id' open='(' separator=',' close=')'>#{id}</foreach></script>")
    int batchUpdateStatus(@Param("ids") List<Long> ids, @Param("status") byte status);
}
