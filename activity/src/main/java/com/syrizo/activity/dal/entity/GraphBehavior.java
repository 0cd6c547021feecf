/*
 * Maps table graph_behavior, a link row between one graph and one behavior conf within a business.
 * GraphBehaviorMapper inserts, lists and deletes these rows by bizId and graphId.
 */
package com.syrizo.activity.dal.entity;

import java.io.Serializable;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 表 graph_behavior
 */
@Data
@Table(name = "graph_behavior")
public class GraphBehavior implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(generator = "JDBC")
    private Long id;
    private Long bizId;
    private Long graphId;
    private Integer confId;
}
