/*
 * Lays out and draws a directed graph of numbered nodes, given as a list of paths, as an SVG
 * document. caculatePoint gives each node a row from its index in the paths and centers each row
 * on one column. caculateEdgs turns consecutive path entries into deduplicated edges, and both
 * methods add node 0 as a virtual start. getSvg combines the two maps, so both must come from the
 * same paths for every edge endpoint to have a point.
 */
package com.syrizo.activity.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class SvgUtils {
    /**
     * Box size; a box's Point is its top-left corner.
     */
    private static final int nodeW = 100;
    private static final int nodeH = 50;
    /**
     * Radii of the start ellipse, whose Point is its center.
     */
    private static final int sNodeW = 50;
    private static final int sNodeH = 25;
    /**
     * With the box size these give a column pitch of 200 and a row pitch of 150.
     */
    private static final int intervalX = 100;
    private static final int intervalY = 100;
    /**
     * Half a box width, added to a box's x to reach its horizontal middle.
     */
    private static final int pendX = nodeW/2;
    private static final int pendY = 50;
    private static final String node_activation_color = "#FFE4E1";
    private static final String node_default_color = "#FFF68F";
    private static final String line_activation_color = "red";
    private static final String line_default_color = "black";


    /**
     * Maps each node to its targets in first-seen order, storing an edge repeated across paths
     * only once. Key 0 always maps to one target, which stays -1 when no path has a node. For the
     * paths [1,2,3] and [1,2,4] the result is {1:[2], 2:[3,4], 0:[1]}.
     */
    public static Map<Integer, List<Integer>> caculateEdgs(List<List<Integer>> paths){
        Map<Integer, List<Integer>> edgs = Maps.newHashMap();
        int startNodeId = -1;
        for (List<Integer> path : paths){
            // The real start is the first node of the first path, even when no path has an edge.
            if (startNodeId == -1 && CollectionUtils.isNotEmpty(path)) {
                startNodeId = path.get(0);
            }
            for (int i=0;i<path.size()-1;i++){
                int from = path.get(i);
                int to = path.get(i+1);
                List<Integer> tmp = edgs.getOrDefault(from, Lists.newArrayList());
                if (!tmp.contains(to)) {
                    tmp.add(to);
                }
                // Needed for a node's first edge, whose default list is not yet in the map.
                edgs.put(from, tmp);
            }
        }

        // 增加虚拟开始节点指向真正的开始节点
        List<Integer> toIds = Lists.newArrayList();
        toIds.add(startNodeId);
        edgs.put(0, toIds);

        return edgs;
    }

    /**
     * Returns a position for every node in the paths plus the virtual start under key 0. Needs at
     * least one node: otherwise the start point is null and reading its coordinates throws
     * NullPointerException.
     */
    public static Map<Integer, Point> caculatePoint(List<List<Integer>> paths){
        Map<Integer, Point> points = Maps.newHashMap();
        // 按节点所在深度区分
        Map<Integer, Set<Integer>> levels = Maps.newHashMap();
        int deep = -1;
        for (List<Integer> path : paths){
            for (int i=0;i<path.size();i++){
                if (deep < i) {
                    deep = i;
                }
                Set<Integer> ids = levels.getOrDefault(i, Sets.newHashSet());
                ids.add(path.get(i));
                levels.put(i, ids);
            }
        }
        // 去处不是在同一层的节点
        int maxWidth = 1;
        // Rows are reduced from the top down, so nextIds is still the full next row, and a node
        // seen at index i and i+1 stays only at i+1. Emptied rows are skipped below and not
        // counted by d, so the drawn rows stay contiguous.
        for (int i=0;i<=deep;i++){
            Set<Integer> ids = levels.getOrDefault(i, Sets.newHashSet());
            Set<Integer> nextIds = levels.getOrDefault(i+1, Sets.newHashSet());
            ids.removeAll(nextIds);
            if (maxWidth < ids.size()) {
                maxWidth = ids.size();
            }
            levels.put(i, ids);
        }
        // For maxWidth 2 this is 1*200+50 = 250.
        int centerx = (maxWidth -1)*(nodeW+intervalX) + pendX;
        int d= 0;
        int startNodeId = -1;
        for (int i=0;i<=deep;i++) {
            Set<Integer> ids = levels.getOrDefault(i, Sets.newHashSet());
            if (CollectionUtils.isNotEmpty(ids)) {
                List<Integer> tmpIds = Lists.newArrayList(ids);
                tmpIds.sort(Integer::compareTo);
                for (int j = 0; j < tmpIds.size(); j++) {
                    // The start node is the smallest id of the first non-empty row, since the row
                    // was just sorted.
                    if (startNodeId == -1) {
                        startNodeId = tmpIds.get(j);
                    }
                    Point p = getPoint(d + 1, j + 1, centerx, tmpIds.size());
                    points.put(tmpIds.get(j), p);
                }
                d++;
            }
        }

        // 增加虚拟开始节点指向真正的开始节点
        Point startP = points.get(startNodeId);
        // The ellipse is centered over the start box, and its bottom sits intervalY above the box
        // top; a start box at (250,200) gives a center of (300,75).
        Point p = new Point();
        p.x =  startP.x+ pendX;
        p.y = startP.y -  intervalY - sNodeH;
        points.put(0, p);
        return points;
    }

    /**
     * The text starts at the box's left edge, half-way down, in the line color matching the same
     * activation flag.
     */
    public static String getRectSvg(Point p, String text, boolean activated){
        StringBuilder sb = new StringBuilder();
        sb.append("<rect x=\"").append(p.x).append("\" y=\"").append(p.y).append("\" rx=\"5\" ry=\"5\" width=\"")
                .append(nodeW).append("\"\nheight=\"").append(nodeH).append("\" style=\"fill:");
        if (activated) {
            sb.append(node_activation_color);
        } else {
            sb.append(node_default_color);
        }
        sb.append(";stroke:black;\nstroke-width:1;opacity:0.5\"/>");
        if (StringUtils.isNotBlank(text)) {
            sb.append("<text x =\"").append(p.x).append("\" y=\"").append(p.y+nodeH/2).append("\" fill=\"");

            if (activated) {
                sb.append(line_activation_color);
            } else {
                sb.append(line_default_color);
            }
            sb.append("\">").append(text).append("</text>\n");
        }
        return sb.toString();
    }

    /**
     * The label's x is 28 units left of the center.
     */
    public static String getStartSvg(Point p){
        // 开始节点是一个椭圆
        StringBuilder sb = new StringBuilder();
        sb.append("<ellipse cx=\"").append(p.x).append("\" cy=\"").append(p.y).append("\" rx=\"").append(sNodeW)
                .append("\"\nry=\"").append(sNodeH).append("\" style=\"fill:").append(node_activation_color).append(";stroke:black;\nstroke-width:1;opacity:0.5\"/>");
        sb.append("<text x =\"").append(p.x-33+5).append("\" y=\"").append(p.y).append("\" fill=\"")
                .append(line_activation_color).append("\">").append("开始").append("</text>\n");
        return sb.toString();
    }

    /**
     * Draws the start, then a box for every other node, then every edge as an unactivated line, so
     * lines paint over boxes. A missing point for key 0 or for an edge endpoint makes a later call
     * throw.
     */
    public static String getSvg(Map<Integer, Point> pointMap, Map<Integer, List<Integer>> edgMap){
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" standalone=\"no\"?>\n" +
                "<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\" \n" +
                "\"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">\n" +
                "\n" +
                "<svg width=\"100%\" height=\"100%\" version=\"1.1\"\n" +
                "xmlns=\"http://www.w3.org/2000/svg\">");
        sb.append("<defs>\n" +
                "\t<marker id=\"arrow\" \n" +
                "\tmarkerUnits=\"strokeWidth\" \n" +
                "\tmarkerWidth=\"12\" \n" +
                "\tmarkerHeight=\"12\"\n" +
                "\tviewBox=\"0 0 12 12\"\n" +
                "\trefX=\"6\"\n" +
                "\trefY=\"6\"\n" +
                "\torient=\"auto\">\n" +
                "\t<path d=\"M2,2 L10,6 L2,10 L6,6 L2,2\" style=\"fill: #000000;\"/>\n" +
                "</marker>\n" +
                "</defs>");
        sb.append(getStartSvg(pointMap.get(0)));
        for (Integer nodeId : pointMap.keySet()){
            if (nodeId != 0) {
                Point p = pointMap.get(nodeId);
                sb.append(getRectSvg(p, nodeId.toString(), false));
            }
        }
        for (Integer fromId : edgMap.keySet()) {
            List<Integer> toIds = edgMap.get(fromId);
            Point from = pointMap.get(fromId);
            if (CollectionUtils.isNotEmpty(toIds)) {
                for (Integer toId : toIds) {
                    Point to = pointMap.get(toId);
                    sb.append(getLine(from, to, fromId, false, "指向"));
                }
            }
        }



        sb.append("</svg>");
        return sb.toString();
    }


    /**
     * Downward and upward lines join the horizontal middles of the facing box edges and stop 5
     * units short of the target, so the arrowhead stays outside it; the label sits at the integer
     * midpoint.
     */
    public static String getLine(Point from, Point to, int fromId, boolean activated, String text){
        StringBuilder sb = new StringBuilder();
        int fromX = 0, fromY =0, toX = 0, toY = 0;
        // 如果开始点
        if (fromId == 0) {
            // The line leaves the bottom of the start ellipse, its center y plus ry.
            fromX = from.x;
            fromY = from.y + sNodeH;
            toX = to.x + pendX;
            toY = to.y - 5;
        }else if (from.y < to.y) {
            fromX = from.x + pendX;
            fromY = from.y + nodeH;
            toX = to.x + pendX;
            toY = to.y - 5;
        } else if (from.y == to.y) {
            fromY = from.y + nodeH/2;
            toY = to.y + nodeH/2;
            // The line joins the facing sides of the two boxes.
            if (from.x > to.x) {
                fromX = from.x;
                toX = to.x + nodeW;
            } else {
                fromX = from.x + nodeW;
                toX = to.x;
            }
        } else {
            fromX = from.x + pendX;
            fromY = from.y;
            toX = to.x + pendX;
            toY = to.y + nodeH + 5;
        }
        sb.append("<line x1=\"").append(fromX).append("\" y1=\"").append(fromY).append("\" x2=\"").append(toX).append("\" y2=\"").append(toY); // 直线
        if (activated) {
            sb.append("\" stroke=\"").append(line_activation_color).append("\" stroke-width=\"2\" marker-end=\"url(#arrow)\"/>\n");
        } else {
            sb.append("\" stroke=\"").append(line_default_color).append("\" stroke-width=\"2\" marker-end=\"url(#arrow)\"/>\n");
        }
        if (StringUtils.isNotBlank(text)) {
            sb.append("<text x =\"").append((fromX+toX)/2).append("\" y=\"").append((fromY +toY)/2).append("\" fill=\"");
            if (activated) {
                sb.append(line_activation_color);
            } else {
                sb.append(line_default_color);
            }
            sb.append("\">").append(text).append("</text>\n");
        }
        return sb.toString();
    }

    /**
     * For xSize 2 and centerX 250, diff is -0.5 and 0.5, giving x 150 and 350; row 2 gets y
     * 2*150+50 = 350.
     */
    private static Point getPoint(int deep, int xIndex, int centerX, int xSize){
        Point p = new Point();
        p.y = deep* (nodeH + intervalY) + pendY;
        double diff = xIndex - (xSize+1)/2.0;
        p.x = (int) (diff*(nodeW + intervalX) +centerX);
        return p;
    }

    public static class Point{
        int x;
        int y;
    }

    /**
     * Rows here are {1}, {2,6}, {3,7}, {4,8} and {9}, so two boxes form the widest row.
     */
    public static void main(String[] args){
        List<List<Integer>> paths = Lists.newArrayList();

        paths.add(Lists.newArrayList(1,2,3,4));
        paths.add(Lists.newArrayList(1,6,7,8,9));
        paths.add(Lists.newArrayList(1,6,3,4));
        Map<Integer, Point> pointMap = caculatePoint(paths);
        Map<Integer, List<Integer>> edgMap = caculateEdgs(paths);
        System.out.println(getSvg(pointMap, edgMap));
    }
}
