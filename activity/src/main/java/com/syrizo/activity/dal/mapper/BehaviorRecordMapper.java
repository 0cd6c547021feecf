/*
 * Loads behavior_record rows by id.
 */
package com.syrizo.activity.dal.mapper;

import com.syrizo.activity.dal.entity.BehaviorRecord;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import tk.mybatis.mapper.common.Mapper;

public interface BehaviorRecordMapper extends Mapper<BehaviorRecord> {

    /**
     * Uses the same 1 = 0 OR id IN (...) form as the conf mappers, so an empty ids returns no rows
     * instead of producing invalid SQL.
     */
    @Select("<script>SELECT * FROM behavior_record WHERE 1 = 0 "
            + "<foreach collection='ids' item='id' open='OR id IN (' separator=',' close=')'>#{id}</foreach></script>")
    List<BehaviorRecord> queryBehaviorList(@Param("ids") Collection<Long> ids);
}
