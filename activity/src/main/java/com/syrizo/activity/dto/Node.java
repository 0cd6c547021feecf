/*
 * Serializable node of Graph: an id, ops, activation time, a status, and edgNum, which Graph's
 * cycle check fills with the node's outgoing edge count.
 */
package com.syrizo.activity.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * description: node
 **/
@Data
public class Node implements Serializable {
    private static final long serialVersionUID = -5590296214173395772L;
    /**
     * 节点编号
     */
    private int id;
    /**
     * 节点的操作
     */
    private List<Op> ops;
    /**
     * 激活时间
     */
    private Date activationTime;
    /**
     * 当前节点出边数
     */
    private int edgNum;

    private int status;
}
