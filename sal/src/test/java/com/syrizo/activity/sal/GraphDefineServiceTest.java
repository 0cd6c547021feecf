package com.syrizo.activity.sal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.activity.dto.Condition;
import com.syrizo.activity.dto.Expression.ActExpOpType;
import com.syrizo.activity.dto.Graph;
import com.syrizo.activity.dto.Node;
import com.syrizo.activity.enums.ActivityStatus;
import com.syrizo.activity.sal.dto.req.GraphModReq;
import com.syrizo.common.exception.BusinessException;

import java.util.Date;
import java.util.HashSet;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Configs, graph definitions and their SVG.
 */
class GraphDefineServiceTest extends SpringTestBase {

    @BeforeEach
    void confs() {
        standardConfs();
    }

    private Long addG1() {
        return graphDefineService.addGraph(req(100, twoNodes(cond(11, exp("amount", ActExpOpType.ge, "100")))));
    }

    private HashSet<Integer> links(Long graphId) {
        return new HashSet<>(jdbc.queryForList("SELECT conf_id FROM graph_behavior WHERE graph_id = ?", Integer.class, graphId));
    }

    private byte status(Long graphId) {
        return jdbc.queryForObject("SELECT graph_status FROM activity_graph WHERE id = ?", Byte.class, graphId);
    }

    @Test
    void configsAreStoredAndRead() {
        assertEquals(Sets.newHashSet(10, 11, 12), confService.getBehaviorMap().keySet());
        assertEquals("userId,amount", confService.getBehaviorConf(11).getContextFields());
        assertEquals(2, confService.getBehaviorConfs(Lists.newArrayList(10, 11)).size());
        assertEquals("conf21", confService.getOpConf(21).getRemark());
        assertEquals(2, confService.getOpConf(Lists.newArrayList(21, 22, 23)).size());
    }

    @Test
    void addGraphStoresTriggersAndLinks() {
        Long id = addG1();
        assertEquals(",10,", jdbc.queryForObject("SELECT trigger_behaviors FROM activity_graph WHERE id = ?", String.class, id));
        assertEquals(Sets.newHashSet(10, 11), links(id));
    }

    @Test
    void modGraphBringsLinksInLine() {
        Long id = addG1();
        GraphModReq req = req(100, twoNodes(cond(10)));
        req.setId(id);
        graphDefineService.modGraph(req);
        assertEquals(Sets.newHashSet(10), links(id));
        req.setId(id + 1000);
        assertMessage("流程不存在", () -> graphDefineService.modGraph(req));
    }

    @Test
    void changeStatusForbidsAndEnablesByDates() {
        Long id = addG1();
        graphDefineService.changeStatus(ActivityStatus.forbbiden.getStatus(), id);
        assertEquals(ActivityStatus.forbbiden.getStatus(), status(id));
        graphDefineService.changeStatus(ActivityStatus.processing.getStatus(), id);
        assertEquals(ActivityStatus.processing.getStatus(), status(id));

        GraphModReq req = req(100, twoNodes(cond(10)));
        req.setPermanent(0);
        req.setBeginTime(new Date(System.currentTimeMillis() + 3600_000));
        req.setEndTime(new Date(System.currentTimeMillis() + 7200_000));
        Long later = graphDefineService.addGraph(req);
        graphDefineService.changeStatus(ActivityStatus.processing.getStatus(), later);
        assertEquals(ActivityStatus.wait.getStatus(), status(later));
        req.setBeginTime(new Date(System.currentTimeMillis() - 7200_000));
        req.setEndTime(new Date(System.currentTimeMillis() - 3600_000));
        Long ended = graphDefineService.addGraph(req);
        graphDefineService.changeStatus(ActivityStatus.processing.getStatus(), ended);
        assertEquals(ActivityStatus.expired.getStatus(), status(ended));
    }

    @Test
    void delRemovesGraphAndLinks() {
        Long id = addG1();
        graphDefineService.del(id);
        assertEquals(0, count("activity_graph", "id = ?", id));
        assertEquals(0, count("graph_behavior", "graph_id = ?", id));
        assertMessage("流程不存在", () -> graphDefineService.del(id));
    }

    @Test
    void graphSvgShowsNodesAndEdgeLabels() {
        String svg = graphDefineService.getGraphSvg(addG1());
        assertTrue(svg.startsWith("<?xml") && svg.endsWith("</svg>"), svg);
        assertTrue(svg.contains(">conf21</text>") && svg.contains(">conf22</text>"), svg);
        assertTrue(svg.contains("conf11\namount >= 100;"), svg);
        assertEquals("", graphDefineService.getGraphSvg(-1L));
    }

    @Test
    void invalidGraphsAreRefused() {
        assertRefused("无触发条件", g -> g.setTriggers(Lists.newArrayList()));
        assertRefused("图中有环", g -> g.getEdges().add(edge(2, 1, cond(10))));
        assertRefused("无开始节点", g -> g.setStartNodeId(3));
        assertRefused("节点id重复", g -> g.getNodes().add(node(2, 22)));
        assertRefused("图中有孤立节点", g -> g.getNodes().add(node(3, 22)));
        assertRefused("边的目标节点不存在", g -> g.getEdges().add(edge(2, 3, cond(10))));
        assertRefused("行为不存在，行为类型99", g -> g.getTriggers().add(cond(99)));
        assertRefused("操作不存在，行为类型29", g -> g.getNodes().get(0).getOps().get(0).setConfId(29));
        // every node of every path is checked, the last one too
        opConf(23, "userId", "couponId");
        Graph leaf = graph(new Condition[]{cond(10)}, new Node[]{node(1, 23, "couponId", "c1"), node(2, 23)}, edge(1, 2, cond(10)));
        assertMessage("操作依赖的上下文不存在[couponId]", () -> graphDefineService.addGraph(req(100, leaf)));

        GraphModReq dated = req(100, twoNodes(cond(10)));
        dated.setPermanent(0);
        assertEquals("beginTime is null!", assertThrows(IllegalArgumentException.class, () -> graphDefineService.addGraph(dated)).getMessage());
        assertEquals(0, count("activity_graph", "1 = 1"));
    }

    private void assertRefused(String message, Consumer<Graph> change) {
        Graph graph = twoNodes(cond(11, exp("amount", ActExpOpType.ge, "100")));
        change.accept(graph);
        assertMessage(message, () -> graphDefineService.addGraph(req(100, graph)));
    }

    private static void assertMessage(String message, Executable executable) {
        assertEquals(message, assertThrows(BusinessException.class, executable).getMessage());
    }
}
