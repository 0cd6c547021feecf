/*
 * Hit totals with a per-day breakdown of StatisticDayDto rows; the totals are separate fields set
 * by the caller, not computed from the days list here.
 */
package com.syrizo.activity.sal.dto.resp;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class StatisticRespDto implements Serializable {
    /**
     * 命中的人数
     */
    private int number;
    /**
     * 命中的次数
     */
    private int frequency;
    /**
     * 每天信息
     */
    private List<StatisticDayDto> days;
}
