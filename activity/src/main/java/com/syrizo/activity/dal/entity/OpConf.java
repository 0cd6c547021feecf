/*
 * Maps table op_conf, one configurable operation type with the same columns as behavior_conf. Its
 * id is assigned by the caller, not the database.
 */
package com.syrizo.activity.dal.entity;

import java.io.Serializable;

import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 表 op_conf
 */
@Data
@Table(name = "op_conf")
public class OpConf implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    private Integer id;
    private String contextFields;
    private Byte system;
    private String remark;
}
