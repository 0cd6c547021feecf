/*
 * Maintains the graph_behavior link rows between a graph and its behavior confs: a bulk insert, a
 * list of a graph's conf ids, and removal of chosen confs, all scoped by business and graph.
 */
package com.syrizo.activity.dal.mapper;

import com.syrizo.activity.dal.entity.GraphBehavior;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import tk.mybatis.mapper.common.Mapper;

public interface GraphBehaviorMapper extends Mapper<GraphBehavior> {

    /**
     * Writes every element in one multi-row INSERT. list must not be empty, or VALUES is followed
     * by nothing. The generated ids are not written back into the elements.
     */
    @Insert("<script>INSERT INTO graph_behavior (biz_id, graph_id, conf_id) VALUES "
            + "<foreach collection='list' item='b' separator=','>(#{b.bizId}, #{b.graphId}, #{b.confId})</foreach></script>")
    int batchInsert(@Param("list") List<GraphBehavior> list);

    /**
     * 流程图关联的行为配置id
     */
    @Select("SELECT conf_id FROM graph_behavior WHERE biz_id = #{bizId} AND graph_id = #{graphId}")
    List<Integer> queryBehaviors(@Param("bizId") Long bizId, @Param("graphId") Long graphId);

    /**
     * Deletes only inside the given bizId and graphId and returns the count removed. confIds must
     * not be empty.
     */
    @Delete("<script>DELETE FROM graph_behavior WHERE biz_id = #{bizId} AND graph_id = #{graphId} AND conf_id IN "
            + "<foreach collection='confIds' item='id' open='(' separator=',' close=')'>#{id}</foreach></script>")
    int batchDel(@Param("bizId") Long bizId, @Param("graphId") Long graphId, @Param("confIds") List<Integer> confIds);
}
