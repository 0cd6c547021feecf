package com.syrizo.activity.sal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.syrizo.activity.dal.dto.OpLog;
import com.syrizo.activity.dal.entity.OpRecord;
import com.syrizo.activity.dto.Behavior;
import com.syrizo.activity.enums.OpStatus;
import com.syrizo.activity.sal.dto.req.StatisticReqDto;
import com.syrizo.activity.sal.dto.resp.GraphStatisticRespDto;
import com.syrizo.activity.sal.dto.resp.OpLogRespDto;
import com.syrizo.activity.sal.dto.resp.StatisticDayDto;
import com.syrizo.activity.sal.service.BehaviorRecordService;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Op results, statistics and op logs over op records of graph 1, biz 100: u1, u2, u1
 * on day 1 and u1 on day 2.
 */
class OpRecordServiceTest extends SpringTestBase {

    static final int DAY1 = 20261201;
    static final int DAY2 = 20261202;

    @Autowired
    BehaviorRecordService behaviorRecordService;

    List<Long> ids = Lists.newArrayList();

    @BeforeEach
    void records() {
        ids.add(record("u1", DAY1));
        ids.add(record("u2", DAY1));
        ids.add(record("u1", DAY1));
        ids.add(record("u1", DAY2));
    }

    private Long record(String objectId, int day) {
        Behavior behavior = new Behavior();
        behavior.setBizId(100L);
        behavior.setConfId(10);
        behavior.setObjectId(objectId);
        behavior.setContext(map("userId", objectId, "from", "behavior"));
        behaviorRecordService.addBehavior(behavior);
        OpRecord record = new OpRecord();
        record.setBizId(100L);
        record.setGraphId(1L);
        record.setObjectId(objectId);
        record.setBehaviorId(behavior.getId());
        record.setBehaviorConfId(10);
        record.setConfId(21);
        record.setOpContext(JSONObject.toJSONString(map("userId", objectId)));
        record.setOpStatus((byte) OpStatus.waiting.getStatus());
        record.setOpDay(day);
        return opRecordService.insert(record);
    }

    @Test
    void callBackStoresTheResult() {
        opRecordService.callBack(ids.get(0), OpStatus.sucess.getStatus(), "");
        opRecordService.callBack(ids.get(1), OpStatus.faild.getStatus(), "timeout");
        assertEquals(1, count("op_record", "id = ? AND op_status = 1", ids.get(0)));
        assertEquals(1, count("op_record", "id = ? AND op_status = 2 AND error_msg = 'timeout'", ids.get(1)));
        assertThrows(BusinessException.class, () -> opRecordService.callBack(-1L, OpStatus.sucess.getStatus(), ""));
    }

    @Test
    void statisticsPerDay() {
        List<StatisticDayDto> days = opRecordService.statistics("100", 1L, DAY1, DAY2 + 1, null);
        assertEquals(Lists.newArrayList(new StatisticDayDto(DAY1, 2, 3), new StatisticDayDto(DAY2, 1, 1),
                new StatisticDayDto(DAY2 + 1, 0, 0)), days);
        assertEquals(new StatisticDayDto(DAY1, 0, 0), opRecordService.statistics("100", 1L, DAY1, DAY1, 11).get(0));
    }

    @Test
    void statisticsPerGraph() {
        List<GraphStatisticRespDto> graphs = opRecordService.graphStatistics("100", Lists.newArrayList(1L, 2L));
        assertEquals(1, graphs.size());
        assertEquals(1L, graphs.get(0).getGraphId());
        assertEquals(2, graphs.get(0).getNumber());
        assertEquals(4, graphs.get(0).getFrequency());
        assertEquals(0, opRecordService.graphStatistics("100", Lists.newArrayList(2L)).size());
    }

    @Test
    void opLogsAreFilteredAndPaged() {
        StatisticReqDto req = new StatisticReqDto();
        req.setBizId("100");
        req.setGraphId(1L);
        req.setBeginDay(DAY1);
        req.setEndDay(DAY2);
        PageDto page = new PageDto();
        page.setPageSize(2);
        req.setPageDto(page);
        OpLogRespDto resp = opRecordService.opLogs(req);
        assertEquals(2, resp.getOpLogs().size());
        assertEquals(4, resp.getPageDto().getCount());
        assertEquals(2, resp.getPageDto().getCurPageCount());
        OpLog newest = resp.getOpLogs().get(0);
        assertEquals(ids.get(3), newest.getId());
        assertEquals(map("userId", "u1"), newest.getOpContext());
        assertEquals(map("userId", "u1", "from", "behavior"), newest.getBehaviorContext());
        page.setPageNo(2);
        assertEquals(ids.get(1), opRecordService.opLogs(req).getOpLogs().get(0).getId());

        req.setPageDto(null);
        req.setObjectId("u2");
        assertEquals(1, opRecordService.opLogs(req).getOpLogs().size());
        req.setObjectId(null);
        req.setFuzzyMatchContext(map("userId", "u2"));
        assertEquals(ids.get(1), opRecordService.opLogs(req).getOpLogs().get(0).getId());
        assertEquals(1, opRecordService.opLogs(req).getOpLogs().size());
        req.setFuzzyMatchContext(null);
        opRecordService.callBack(ids.get(0), OpStatus.sucess.getStatus(), "");
        req.setOpStatus(OpStatus.sucess.getStatus());
        assertEquals(ids.get(0), opRecordService.opLogs(req).getOpLogs().get(0).getId());
    }
}
