package com.syrizo.activity.dto;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class Expression implements Serializable {

    private static final long serialVersionUID = -269925685400153787L;

    private String field;

    private int op;

    private List<String> values;

    /**
     * Any exception, such as empty values or a non-numeric string, yields false and is never
     * thrown, so not_eq and not_in also return false when the field is absent.
     */
    public boolean match(Map<String, String> context) {
        String value = context.get(field);
        if (value == null) {
            return false;
        }

        try {
            // 字符操作
            if (op == ActExpOpType.eq.type) {
                // Only the first value counts for eq, not_eq, contains and not_contains.
                return StringUtils.equals(String.valueOf(values.get(0)), value);
            } else if (op == ActExpOpType.not_eq.type) {
                return !StringUtils.equals(String.valueOf(values.get(0)), value);
            } else if (op == ActExpOpType.in.type) {
                return values.contains(value);
            } else if (op == ActExpOpType.not_in.type) {
                return !values.contains(value);
            } else if (op == ActExpOpType.contains.type) {
                // Tests whether the context value contains the configured value, e.g. values
                // ["bc"] and value "abcd" gives true.
                return value.contains(values.get(0));
            } else if (op == ActExpOpType.not_contains.type) {
                return !value.contains(values.get(0));
            }

            // 数值计算
            Double dValue = Double.parseDouble(value);
            Double dExp = Double.parseDouble(values.get(0));
            if (op == ActExpOpType.lt.type) {
                return dValue < dExp;
            } else if (op == ActExpOpType.le.type) {
                return dValue <= dExp;
            } else if (op == ActExpOpType.gt.type) {
                return dValue > dExp;
            } else if (op == ActExpOpType.ge.type) {
                return dValue >= dExp;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // getOp returns null for an unknown op code, so the desc lookup throws.
        sb.append(field).append(ActExpOpType.getOp(op).desc).append(StringUtils.join(values, ","));
        return sb.toString();
    }

    /**
     * Codes are the op values stored in Expression; changing a number changes the meaning of
     * stored expressions.
     */
    public enum ActExpOpType {
        eq(1, " == "),
        not_eq(2, " != "),
        in(3, " in "),
        not_in(4, " not in "),
        lt(5, " < "),
        le(6, " <= "),
        gt(7, " > "),
        ge(8, " >= "),
        contains(9, " contain "),
        not_contains(10, " not contain ");

        private int type;
        private String desc;
        private static Map<Integer, ActExpOpType> map;

        static {
            map = Maps.newHashMap();
            for (ActExpOpType op : ActExpOpType.values()) {
                map.put(op.type, op);
            }
        }

        public static ActExpOpType getOp(int op) {
            return map.get(op);
        }

        public int getType() {
            return type;
        }

        public String getDesc() {
            return desc;
        }

        ActExpOpType(int type, String desc) {
            this.type = type;
            this.desc = desc;
        }
    }

}
