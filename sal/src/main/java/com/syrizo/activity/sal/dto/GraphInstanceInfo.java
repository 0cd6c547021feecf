/*
 * Holds a graph id with flags for having instances and active instances.
 */
package com.syrizo.activity.sal.dto;

import lombok.Data;

@Data
public class GraphInstanceInfo {
    private Long graphId;
    private boolean havingInstance;
    private boolean havingActiveInstance;
}
