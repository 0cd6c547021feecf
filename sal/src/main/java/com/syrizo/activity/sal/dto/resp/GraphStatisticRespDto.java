/*
 * Holds hit statistics for one graph id; Lombok's @Data generates its accessors, equals and
 * hashCode.
 */
package com.syrizo.activity.sal.dto.resp;

import lombok.Data;

@Data
public class GraphStatisticRespDto {
    private Long graphId;
    /**
     * 命中的人数
     */
    private int number;
    /**
     * 命中的次数
     */
    private int frequency;
}
