/*
 * Lifecycle of graph definitions built from GraphModReq: create, modify, change status and delete,
 * plus checking a behavior against one graph, finding the graphs a behavior matches, and rendering
 * a graph as SVG text.
 */
package com.syrizo.activity.sal.service;

import com.syrizo.activity.dal.entity.ActivityGraph;
import com.syrizo.activity.dto.Behavior;
import com.syrizo.activity.sal.dto.req.GraphModReq;

import java.util.List;

public interface GraphDefineService {
    Long addGraph(GraphModReq req);
    void modGraph(GraphModReq req);
    void changeStatus(int status, Long graphId);
    void del(Long graphId);
    boolean triggerMatch(ActivityGraph graph, Behavior behavior);
    List<ActivityGraph> matchBehavior(Behavior behavior);
    /**
     * 获取svg
     * @param id
     * @return
     */
    String getGraphSvg(Long id);
}
