/*
 * Unit tests for Expression.match. Each case builds an expression on field "f" with one operator
 * and a list of values, then checks it against a one-entry context, or against an empty context
 * when the value is null.
 */
package com.syrizo.activity.dto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.syrizo.activity.dto.Expression.ActExpOpType;

import org.junit.jupiter.api.Test;

class ExpressionTest {

    /**
     * The values varargs become the expression's value list, so a call with no values gives an
     * empty list.
     */
    private static boolean match(ActExpOpType op, String value, String... values) {
        Expression exp = new Expression();
        exp.setField("f");
        exp.setOp(op.getType());
        exp.setValues(Lists.newArrayList(values));
        return exp.match(value == null ? ImmutableMap.of() : ImmutableMap.of("f", value));
    }

    @Test
    void operatorsCompareTheContextValue() {
        assertEquals(true, match(ActExpOpType.eq, "a", "a"));
        assertEquals(false, match(ActExpOpType.not_eq, "a", "a"));
        assertEquals(true, match(ActExpOpType.in, "b", "a", "b"));
        assertEquals(true, match(ActExpOpType.not_in, "c", "a", "b"));
        assertEquals(true, match(ActExpOpType.contains, "abcd", "bc"));
        assertEquals(false, match(ActExpOpType.not_contains, "abcd", "bc"));
        // lt and ge compare as numbers: "9" is below "10" here even though it sorts after "10" as
        // a string, and "10.5" counts as at least "10".
        assertEquals(true, match(ActExpOpType.lt, "9", "10"));
        assertEquals(true, match(ActExpOpType.le, "10", "10"));
        assertEquals(false, match(ActExpOpType.gt, "10", "10"));
        assertEquals(true, match(ActExpOpType.ge, "10.5", "10"));
    }

    @Test
    void absentFieldsAndBadNumbersNeverMatch() {
        // A missing field fails even not_eq, a non-numeric value fails a numeric comparison, and
        // eq with an empty value list fails.
        assertEquals(false, match(ActExpOpType.not_eq, null, "a"));
        assertEquals(false, match(ActExpOpType.ge, "abc", "10"));
        assertEquals(false, match(ActExpOpType.eq, "a"));
    }
}
