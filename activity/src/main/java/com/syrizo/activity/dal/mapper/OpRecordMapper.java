/*
 * Reads op_record for statistics and for the operation log. Per-day and per-graph counts come from
 * two grouped queries that return rows of k and v, and the default methods turn these into maps
 * with toCountMap; one flag picks distinct object_id (people) or all rows (times). queryLogs and
 * countLogs share LOG_WHERE, so a page and its total always apply the same filters. queryLogs
 * skips (pageNo - 1) * pageSize rows, so pageNo 3 with pageSize 10 returns the 21st to 30th rows
 * by id descending.
 */
package com.syrizo.activity.dal.mapper;

import com.syrizo.activity.dal.dto.OpLog;
import com.syrizo.activity.dal.entity.OpRecord;
import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import tk.mybatis.mapper.common.Mapper;

public interface OpRecordMapper extends Mapper<OpRecord> {

    /**
     * Shared FROM and WHERE text that holds MyBatis dynamic tags, so it works only inside a
     * <script> query. The LEFT JOIN keeps op records that have no matching behavior_record, with a
     * null behavior context. beginDay and endDay are both inclusive. Each fuzzyMatchContext entry
     * adds one AND: the op_context value under JSON key k must contain v, so {"orderId":"42"}
     * keeps rows whose orderId holds 42 anywhere in it.
     */
    String LOG_WHERE = " FROM op_record r LEFT JOIN behavior_record b ON b.id = r.behavior_id"
            + " WHERE r.biz_id = #{bizId} AND r.graph_id = #{graphId} AND r.op_day BETWEEN #{beginDay} AND #{endDay}"
            + "<if test='objectId != null'> AND r.object_id = #{objectId}</if>"
            + "<if test='opStatus != null'> AND r.op_status = #{opStatus}</if>"
            + "<if test='fuzzyMatchContext != null'><foreach collection='fuzzyMatchContext' index='k' item='v'>"
            + " AND JSON_VALUE(r.op_context, CONCAT('$.\"', #{k}, '\"')) LIKE CONCAT('%', #{v}, '%')</foreach></if>";

    /**
     * 每天的人数（distinct=true）或次数，k 为 op_day，v 为计数
     */
    @Select("<script>SELECT op_day k, <choose><when test='distinct'>COUNT(DISTINCT object_id)</when><otherwise>COUNT(*)</otherwise></choose> v"
            + " FROM op_record WHERE biz_id = #{bizId} AND graph_id = #{graphId} AND op_day BETWEEN #{beginDay} AND #{endDay}"
            + "<if test='behaviorConfId != null'> AND behavior_conf_id = #{behaviorConfId}</if> GROUP BY op_day</script>")
    List<Map<String, Object>> dayCounts(@Param("bizId") String bizId, @Param("graphId") Long graphId, @Param("beginDay") Integer beginDay,
                                        @Param("endDay") Integer endDay, @Param("behaviorConfId") Integer behaviorConfId, @Param("distinct") boolean distinct);

    /**
     * 每个流程图的人数（distinct=true）或次数，k 为 graph_id，v 为计数
     */
    @Select("<script>SELECT graph_id k, <choose><when test='distinct'>COUNT(DISTINCT object_id)</when><otherwise>COUNT(*)</otherwise></choose> v"
            + " FROM op_record WHERE biz_id = #{bizId} AND graph_id IN "
            + "<foreach collection='graphIds' item='id' open='(' separator=',' close=')'>#{id}</foreach> GROUP BY graph_id</script>")
    List<Map<String, Object>> graphCounts(@Param("bizId") String bizId, @Param("graphIds") List<Long> graphIds, @Param("distinct") boolean distinct);

    /**
     * People per day. For example, three records from two objects on one day give 2 here. Days
     * with no records are missing from the map rather than zero, and a null behaviorConfId counts
     * every behavior.
     */
    default Map<Integer, Integer> numMap(String bizId, Long graphId, Integer beginDay, Integer endDay, Integer behaviorConfId) {
        return toCountMap(dayCounts(bizId, graphId, beginDay, endDay, behaviorConfId, true));
    }

    /**
     * Times per day: it counts every record, so the same day as above gives 3.
     */
    default Map<Integer, Integer> frequencyMap(String bizId, Long graphId, Integer beginDay, Integer endDay, Integer behaviorConfId) {
        return toCountMap(dayCounts(bizId, graphId, beginDay, endDay, behaviorConfId, false));
    }

    /**
     * People per graph over all days, keyed by graph_id. graphIds must not be empty, and graphs
     * with no records are missing from the map.
     */
    default Map<Long, Integer> graphNumMap(String bizId, List<Long> graphIds) {
        return toCountMap(graphCounts(bizId, graphIds, true));
    }

    /**
     * Times per graph over all days, with the same rules as graphNumMap.
     */
    default Map<Long, Integer> graphFrequencyMap(String bizId, List<Long> graphIds) {
        return toCountMap(graphCounts(bizId, graphIds, false));
    }

    /**
     * k is cast without a check to the caller's key type. v goes through Number because COUNT can
     * come back as a wider integer type, and intValue narrows it. toMap throws on a repeated key,
     * which GROUP BY prevents here.
     */
    @SuppressWarnings("unchecked")
    static <K> Map<K, Integer> toCountMap(List<Map<String, Object>> rows) {
        return rows.stream().collect(Collectors.toMap(row -> (K) row.get("k"), row -> ((Number) row.get("v")).intValue()));
    }

    /**
     * 操作日志，按 id 倒序，pageDto 不为空时分页
     */
    @Select("<script>SELECT r.*, r.op_context op_context_str, b.behavior_context behavior_context_str" + LOG_WHERE
            + " ORDER BY r.id DESC<if test='pageDto != null'><bind name='offset' value='(pageDto.pageNo - 1) * pageDto.pageSize'/>"
            + " LIMIT #{offset}, #{pageDto.pageSize}</if></script>")
    List<OpLog> queryLogs(@Param("bizId") String bizId, @Param("graphId") Long graphId, @Param("beginDay") int beginDay, @Param("endDay") int endDay,
                          @Param("objectId") String objectId, @Param("opStatus") Integer opStatus,
                          @Param("fuzzyMatchContext") Map<String, String> fuzzyMatchContext, @Param("pageDto") PageDto pageDto);

    /**
     * Applies the same filters without the extra columns or paging, so it gives the total behind
     * any page of queryLogs.
     */
    @Select("<script>SELECT COUNT(*)" + LOG_WHERE + "</script>")
    int countLogs(@Param("bizId") String bizId, @Param("graphId") Long graphId, @Param("beginDay") int beginDay, @Param("endDay") int endDay,
                  @Param("objectId") String objectId, @Param("opStatus") Integer opStatus,
                  @Param("fuzzyMatchContext") Map<String, String> fuzzyMatchContext);
}
