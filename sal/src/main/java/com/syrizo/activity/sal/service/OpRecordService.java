/*
 * Stores operation records and their callback results, and serves reporting over them: per-day
 * counts for a business and graph from a first to a last day (yyyyMMdd), optionally for one
 * behavior config, paged operation logs,
 * and per-graph hit totals. Results come back as StatisticDayDto rows, an OpLogRespDto page and
 * GraphStatisticRespDto entries.
 */
package com.syrizo.activity.sal.service;

import com.syrizo.activity.dal.entity.OpRecord;
import com.syrizo.activity.sal.dto.req.StatisticReqDto;
import com.syrizo.activity.sal.dto.resp.GraphStatisticRespDto;
import com.syrizo.activity.sal.dto.resp.OpLogRespDto;
import com.syrizo.activity.sal.dto.resp.StatisticDayDto;

import java.util.List;

public interface OpRecordService {
    /**
     * 添加记录
     */
    Long insert(OpRecord record);
    /**
     * 回调
     */
    void callBack(Long recordId, int opStatus, String errMsg);

    /**
     * 统计
     * @param bizId
     * @param graphId
     * @param beginDay
     * @param endDay
     * @param behaviorConfId
     * @return
     */
    List<StatisticDayDto> statistics(String bizId, Long graphId, Integer beginDay, Integer endDay, Integer behaviorConfId);

    /**
     * 查询操作日志
     * @param reqDto
     */
    OpLogRespDto opLogs(StatisticReqDto reqDto);

    List<GraphStatisticRespDto> graphStatistics(String bizId, List<Long> graphIds);
}
