/*
 * Paging input and output. pageNo and pageSize default to 1 and 10, which gives offset 0 in
 * OpRecordMapper.queryLogs. count and curPageCount carry results back.
 */
package com.syrizo.common.sqlbuilder.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 分页参数与结果：pageNo 从1开始
 */
@Data
public class PageDto implements Serializable {
    private static final long serialVersionUID = -1804505264707447463L;
    private int pageNo = 1;
    private int pageSize = 10;
    /**
     * 总条数
     */
    private int count;
    /**
     * 当前页条数
     */
    private int curPageCount;
}
