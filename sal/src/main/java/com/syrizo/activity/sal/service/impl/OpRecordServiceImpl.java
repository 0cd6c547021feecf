/*
 * Records operations and reports on them. insert stores an OpRecord and returns its id, and
 * callBack later writes the final status and error text onto that same row. statistics turns
 * per-day aggregates into one entry per requested day, opLogs pages through log rows and expands
 * their JSON columns into maps, and graphStatistics gives totals per graph. All persistence goes
 * through the one injected mapper, and the class keeps no state of its own between calls.
 */
package com.syrizo.activity.sal.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.activity.dal.dto.OpLog;
import com.syrizo.activity.dal.entity.OpRecord;
import com.syrizo.activity.dal.mapper.OpRecordMapper;
import com.syrizo.activity.sal.dto.req.StatisticReqDto;
import com.syrizo.activity.sal.dto.resp.GraphStatisticRespDto;
import com.syrizo.activity.sal.dto.resp.OpLogRespDto;
import com.syrizo.activity.sal.dto.resp.StatisticDayDto;
import com.syrizo.activity.sal.service.OpRecordService;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OpRecordServiceImpl implements OpRecordService {

    private static final Logger log = LoggerFactory.getLogger(OpRecordServiceImpl.class);

    @Autowired
    OpRecordMapper opRecordMapper;

    @Override
    public Long insert(OpRecord opRecord) {
        opRecordMapper.insertSelective(opRecord);
        return opRecord.getId();
    }

    @Override
    public void callBack(Long recordId, int opStatus, String errMsg) {
        log.info("callback with recordId={}, opStatus={}, errMsg={}", recordId, opStatus, errMsg);
        Preconditions.checkArgument(recordId != null, "recordId is null!");
        // The row is loaded only to reject unknown ids with a BusinessException; the update below
        // never uses the loaded copy.
        OpRecord opRecord = opRecordMapper.selectByPrimaryKey(recordId);
        if (opRecord == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "record us null!");
        }
        // A fresh entity holding just the id, status and message goes to the selective update, so
        // this call supplies none of the row's other fields.
        OpRecord record = new OpRecord();
        record.setId(recordId);
        // The int is narrowed to a byte, so values outside -128..127 wrap; for example, 200 is
        // stored as -56.
        record.setOpStatus((byte) opStatus);
        record.setErrorMsg(errMsg);
        opRecordMapper.updateByPrimaryKeySelective(record);
    }

    @Override
    public List<StatisticDayDto> statistics(String bizId, Long graphId, Integer beginDay, Integer endDay, Integer behaviorConfId) {

        log.info("statistic with bizId={}, graphId={}, beginDay={}, endDay={}, behaviorConfId={}", bizId, graphId, beginDay, endDay, behaviorConfId);
        Preconditions.checkArgument(bizId != null, "bizId is null!");
        Preconditions.checkArgument(graphId != null, "graphId is null!");
        Preconditions.checkArgument(beginDay != null, "beginDay is null!");
        Preconditions.checkArgument(endDay != null, "endDay is null!");
        List<Integer> days = StatisticReqDto.getDays(beginDay, endDay);

        // Both maps are keyed by day. behaviorConfId is the one filter not checked, so a null goes
        // to the mapper as it is.
        Map<Integer, Integer> numMap = opRecordMapper.numMap(bizId, graphId, beginDay, endDay, behaviorConfId);
        Map<Integer, Integer> frequencyMap = opRecordMapper.frequencyMap(bizId, graphId, beginDay, endDay, behaviorConfId);
        List<StatisticDayDto> results = Lists.newArrayList();
        // The output follows the day list rather than the maps, so a day with no rows still
        // appears with zeros. For example, if numMap is {20: 3} and the days are 20 and 21, day 21
        // gets number 0.
        for (Integer day: days) {
            StatisticDayDto dto = new StatisticDayDto(day, numMap.getOrDefault(day, 0), frequencyMap.getOrDefault(day, 0));
            results.add(dto);
        }
        return results;
    }

    @Override
    public OpLogRespDto opLogs(StatisticReqDto params) {
        log.info("query op logs with params={}", params);
        Preconditions.checkArgument(params.getBizId() != null, "bizId is null!");
        Preconditions.checkArgument(params.getGraphId() != null, "graphId is null!");
        Preconditions.checkArgument(params.getBeginDay() > 0, "beginDay is null!");
        Preconditions.checkArgument(params.getEndDay() > 0, "endDay is null!");

        // pageDto is optional; when it is null it goes to queryLogs as null, the count query is
        // skipped and the response carries a null pageDto.
        PageDto pageDto = params.getPageDto();
        List<OpLog> logs = opRecordMapper.queryLogs(params.getBizId(), params.getGraphId(), params.getBeginDay(),
                params.getEndDay(), params.getObjectId(), params.getOpStatus(), params.getFuzzyMatchContext(), pageDto);

        if (pageDto != null) {
            // curPageCount is the size of this page, while count repeats the same filters without
            // the pageDto to give the full total.
            pageDto.setCurPageCount(logs.size());
            pageDto.setCount(opRecordMapper.countLogs(params.getBizId(), params.getGraphId(), params.getBeginDay(),
                    params.getEndDay(), params.getObjectId(), params.getOpStatus(), params.getFuzzyMatchContext()));
        }
        // Each log's behavior and op context strings are parsed into string maps for the response.
        logs.forEach(opLog -> {
            opLog.setBehaviorContext(JSONObject.parseObject(opLog.getBehaviorContextStr(), new TypeReference<Map<String, String>>() {}));
            opLog.setOpContext(JSONObject.parseObject(opLog.getOpContextStr(), new TypeReference<Map<String, String>>() {}));
        });

        OpLogRespDto result = new OpLogRespDto();
        result.setOpLogs(logs);
        result.setPageDto(pageDto);

        return result;
    }

    @Override
    public List<GraphStatisticRespDto> graphStatistics(String bizId, List<Long> graphIds) {
        log.info("statistic graph info with bizId={}, graphIds={}", bizId, graphIds);
        Preconditions.checkArgument(bizId != null, "bizId is null");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(graphIds), "graphIds empty");
        Map<Long, Integer> numMap = opRecordMapper.graphNumMap(bizId, graphIds);

        // When no graph has a count, the frequency query is skipped and an empty list is returned.
        if (MapUtils.isEmpty(numMap)) {
            return Collections.emptyList();
        }
        Map<Long, Integer> frequencyMap = opRecordMapper.graphFrequencyMap(bizId, graphIds);
        List<GraphStatisticRespDto> result = Lists.newArrayList();
        // Only graph ids present in numMap produce entries. A graph found only in frequencyMap is
        // left out, and one missing from frequencyMap gets frequency 0.
        for (Long graphId: numMap.keySet()) {
            GraphStatisticRespDto dto = new GraphStatisticRespDto();
            Integer num = numMap.getOrDefault(graphId, 0);
            Integer frequency = frequencyMap.getOrDefault(graphId, 0);
            dto.setFrequency(frequency);
            dto.setGraphId(graphId);
            dto.setNumber(num);
            result.add(dto);
        }

        return result;
    }
}
