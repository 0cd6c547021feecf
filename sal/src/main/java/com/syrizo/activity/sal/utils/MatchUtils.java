/*
 * Decides whether a behavior satisfies an activity condition, for a live Behavior with a context
 * map and for a stored BehaviorRecord whose context is JSON text. The conf ids must be equal. Then
 * each field of the behavior's context is checked against the condition's expression for that
 * field, and a field with no expression fails the match when the caller's context holds a
 * different value. The list overloads accept the behavior if any condition matches and return
 * false for an empty list.
 */
package com.syrizo.activity.sal.utils;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.syrizo.activity.dal.entity.BehaviorRecord;
import com.syrizo.activity.dto.Behavior;
import com.syrizo.activity.dto.Condition;
import com.syrizo.activity.dto.Expression;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

public class MatchUtils {

    public static boolean match(Map<String, String> context, Condition actCondition, BehaviorRecord behaviorRecord) {


        if (!behaviorRecord.getConfId().equals(actCondition.getBehaviorConfId())) {
            return false;
        }

        Map<String, String> behaviorContext = JSONObject.parseObject(behaviorRecord.getBehaviorContext(), Map.class);
        Map<String, Expression> expMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(actCondition.getExps())) {
            // A condition with two expressions on the same field makes toMap throw
            // IllegalStateException.
            expMap = actCondition.getExps().stream().collect(Collectors.toMap(Expression::getField, Function.identity()));
        }
        // Only fields present in the behavior context are tested, so an expression whose field is
        // absent from it is never evaluated. A null expression is skipped here.
        for (String field: behaviorContext.keySet()) {
            if (expMap.containsKey(field)) {
                Expression expression = expMap.get(field);
                if (expression != null) {
                    if (!expression.match(behaviorContext)) {
                        return false;
                    }
                }
            } else {
                //如果匹配条件不包含此条件，检查上下文中包含此条件则比对
                if (context != null && context.containsKey(field) &&
                        !context.get(field).equals(behaviorContext.get(field))) {
                    return false;
                }
            }
        }

        return true;
    }

    public static boolean match(Map<String, String> context, Condition actCondition, Behavior behavior) {

        if (!behavior.getConfId().equals(actCondition.getBehaviorConfId())) {
            return false;
        }

        Map<String, Expression> expMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(actCondition.getExps())) {
            expMap = actCondition.getExps().stream().collect(Collectors.toMap(Expression::getField, Function.identity()));
        }

        // For example, with context {a: 1} and no expression on a, a behavior whose a is 1 passes
        // this field and one whose a is 2 fails.
        for (String field: behavior.getContext().keySet()) {
            if (expMap.containsKey(field)) {
                Expression expression = expMap.get(field);
                if (!expression.match(behavior.getContext())) {
                    return false;
                }
            } else if (context != null && context.containsKey(field) &&
                    !context.get(field).equals(behavior.getContext().get(field))) {
                //如果匹配条件不包含此条件，检查上下文中包含此条件则比对
                return false;
            }
        }

        return true;
    }

    public static boolean match(Map<String, String> context, List<Condition> actConditions, Behavior behavior) {
        // Returns at the first accepting condition, so later conditions in the list are not
        // evaluated.
        for (Condition actCondition : actConditions) {
            if (match(context, actCondition, behavior)) {
                return true;
            }
        }

        return false;
    }

    public static boolean match(Map<String, String> context, List<Condition> actConditions, BehaviorRecord behaviorRecord) {
        for (Condition actCondition : actConditions) {
            if (match(context, actCondition, behaviorRecord)) {
                return true;
            }
        }

        return false;
    }

}
