/*
 * Finds the graphs that a new behavior could start: in the same business, with the conf in the
 * trigger list, with a status that is allowed, and inside the time window unless permanent.
 */
package com.syrizo.activity.dal.mapper;

import com.syrizo.activity.dal.entity.ActivityGraph;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import tk.mybatis.mapper.common.Mapper;

public interface ActivityGraphMapper extends Mapper<ActivityGraph> {

    /**
     * 业务下触发行为含此配置、未禁用未删除、永久或在有效期内的流程图
     */
    @Select("SELECT * FROM activity_graph WHERE biz_id = #{bizId} AND trigger_behaviors LIKE CONCAT('%,', #{confId}, ',%')"
            + " AND graph_status NOT IN (4, 5) AND (permanent = 1 OR (begin_time <= #{now} AND end_time >= #{now}))")
    List<ActivityGraph> queryList(@Param("bizId") Long bizId, @Param("confId") Integer confId, @Param("now") Date now);
}
