/*
 * Query parameters for activity statistics: business, one or several graphs, a yyyyMMdd day range,
 * behavior config, object, fuzzy-match fields, operation status and paging. getDays expands such a
 * day range into every day it covers, inclusive.
 */
package com.syrizo.activity.sal.dto.req;

import com.google.common.collect.Lists;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.common.utils.DateUtil;
import lombok.Data;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

@Data
public class StatisticReqDto implements Serializable {
    private String bizId;
    /**
     * 流程图Id
     */
    private Long graphId;
    /**
     * 流程图id
     */
    private List<Long> graphIds;
    /**
     * 查询开始日
     */
    private int beginDay;
    /**
     * 查询结束日
     */
    private int endDay;


    /**
     * 行为配置id
     */
    private Integer behaviorConfId;
    private String objectId;
    /**
     * 模糊匹配的内容
     */
    private Map<String, String> fuzzyMatchContext;

    /**
     * 操作状态
     */
    private Integer opStatus;
    private PageDto pageDto;

    /**
     * 返回开始日到结束日之间的每一天（yyyyMMdd）
     */
    public static List<Integer> getDays(int beginDay, int endDay) {
        List<Integer> days = Lists.newArrayList();
        days.add(beginDay);
        // Equal bounds return beginDay alone without parsing either value.
        if(beginDay == endDay) {
            return days;
        }
        Date beginDate = DateUtil.getStrToDate("yyyyMMdd", String.valueOf(beginDay));
        Date endDate = DateUtil.getStrToDate("yyyyMMdd", String.valueOf(endDay));
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(beginDate.getTime());
        c.add(Calendar.DATE, 1);
        // Advances one calendar day at a time, so month ends roll over: 20200228 to 20200302
        // yields 20200228, 20200229, 20200301, 20200302. When endDay precedes beginDay the loop
        // never runs and only beginDay is returned.
        while (!c.getTime().after(endDate)) {
            days.add(Integer.parseInt(DateUtil.getStrByDateFormate(c.getTime(), "yyyyMMdd")));
            c.add(Calendar.DATE, 1);
        }
        return days;
    }

    public static void main(String[] args) {
        // Prints seven values, 20200214 through 20200220.
        System.out.println(getDays(20200214,20200220));
    }
}
