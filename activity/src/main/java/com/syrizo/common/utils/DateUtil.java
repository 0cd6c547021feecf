/*
 * Static helpers for parsing, formatting and shifting dates, built on SimpleDateFormat and
 * Calendar in the default time zone.
 */
package com.syrizo.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

    public static Date getStrToDate(String format, String str) {
        try {
            // A new formatter is made on each call because SimpleDateFormat is not thread safe. A
            // ParseException becomes an unchecked IllegalArgumentException that keeps the cause.
            return new SimpleDateFormat(format).parse(str);
        } catch (ParseException e) {
            throw new IllegalArgumentException("date " + str + " does not match " + format, e);
        }
    }

    public static String getStrByDateFormate(Date date, String format) {
        return new SimpleDateFormat(format).format(date);
    }

    /**
     * date 加上 amount 个 calendarField 单位
     */
    public static Date getDiffDateTime(Date date, int amount, int calendarField) {
        // Calendar.add carries over into larger fields, so adding -1 with Calendar.DAY_OF_MONTH on
        // the first of a month gives the last day of the previous month.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(calendarField, amount);
        return c.getTime();
    }

    /**
     * yyyyMMdd
     */
    public static String getDayStr(Date date) {
        // Returns an eight-digit day string with no separators.
        return getStrByDateFormate(date, "yyyyMMdd");
    }
}
