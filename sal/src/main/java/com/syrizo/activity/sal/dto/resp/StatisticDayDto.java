/*
 * Per-day hit counts returned by OpRecordService.statistics and listed in StatisticRespDto; Lombok
 * adds accessors plus no-arg and all-field constructors, the latter taking day, number, frequency
 * in that order.
 */
package com.syrizo.activity.sal.dto.resp;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class StatisticDayDto implements Serializable {
    private int day;
    private int number;
    private int frequency;
}
