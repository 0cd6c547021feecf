/*
 * Queries the activity table for behavior handling and for the scheduled jobs: activities that
 * wait on a conf, one object's activities in given graphs, timeouts that are due, and ids to back
 * up or expire, plus a bulk delete by id.
 */
package com.syrizo.activity.dal.mapper;

import com.syrizo.activity.dal.entity.Activity;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import tk.mybatis.mapper.common.Mapper;

public interface ActivityMapper extends Mapper<Activity> {

    /**
     * 业务下处于进行中、等待此行为配置的活动
     */
    @Select("SELECT * FROM activity WHERE biz_id = #{bizId} AND act_status = 1 AND trigger_behaviors LIKE CONCAT('%,', #{confId}, ',%')")
    List<Activity> queryList(@Param("bizId") Long bizId, @Param("confId") Integer confId);

    /**
     * graphIds must not be empty, because this IN list has no fallback such as the 1 = 0 form in
     * BehaviorConfMapper.
     */
    @Select("<script>SELECT * FROM activity WHERE object_id = #{objectId} AND graph_id IN "
            + "<foreach collection='graphIds' item='id' open='(' separator=',' close=')'>#{id}</foreach></script>")
    List<Activity> queryByGraphAndObject(@Param("graphIds") Collection<Long> graphIds, @Param("objectId") String objectId);

    /**
     * 进行中、有超时触发且已到超时时间的活动
     */
    @Select("SELECT * FROM activity WHERE act_status = 1 AND time_trigger = 1 AND time_out <= #{now}")
    List<Activity> queryTimeOutList(@Param("now") Date now);

    /**
     * Returns only ids, and across every business, since there is no biz_id filter.
     */
    @Select("SELECT id FROM activity WHERE act_status = 2")
    List<Long> queryFinishedActivities();

    /**
     * The comparison is strict, so a row whose expire_time equals now is left for a later run.
     */
    @Select("SELECT id FROM activity WHERE expire_time < #{now}")
    List<Long> queryExpiredActivities(@Param("now") Date now);

    /**
     * Returns the number of rows deleted. ids must not be empty.
     */
    @Delete("<script>DELETE FROM activity WHERE id IN "
            + "<foreach collection='ids' item='id' open='(' separator=',' close=')'>#{id}</foreach></script>")
    int batchDel(@Param("ids") List<Long> ids);
}
