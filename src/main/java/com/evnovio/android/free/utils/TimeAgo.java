/*
 * Turns a timestamp string into a Spanish "time ago" label, either long ("2 horas") or short
 * ("2h"). parseTime parses the text in the default locale and time zone, converts it to epoch
 * seconds and hands it to a timeAgo overload. That overload takes the gap to now and picks the
 * first unit whose limit exceeds it. Unit holds each label, its upper limit and its size in
 * seconds.
 */
package com.evnovio.android.free.utils;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class TimeAgo {

    /**
     * Takes epoch seconds, and gaps under five seconds, future times included, give "ahora". For
     * example, a gap of 7200 passes the seconds and minutes units (limits 60 and 3600), stops at
     * hours (limit 86400) and yields 7200 / 3600 = 2, so "2 horas".
     */
    private static String timeAgo(long time) {
        long now = System.currentTimeMillis() / 1000L;
        final int SECOND = 1;
        final int MINUTE = 60 * SECOND;
        final int HOUR = 60 * MINUTE;
        final int DAY = 24 * HOUR;
        final int WEEK = 7 * DAY;
        final int MONTH = 2629743;
        final int YEAR = 31556926;

        Unit[] units = {
                new Unit("segundos", MINUTE, SECOND),
                new Unit("minutos", HOUR, MINUTE),
                new Unit("horas", DAY,  HOUR),
                new Unit("días", WEEK, DAY),
                new Unit("semanas", MONTH, WEEK),
                new Unit("meses", YEAR, MONTH),
                new Unit("años", 0, YEAR)
        };

        long diff = (int)((now - time));
        if (diff < 5) {
            return "ahora";
        }
        int i = 0;
        Unit unit;
        // The last unit has limit 0, so the scan always stops there and never runs past the array.
        while ((unit = units[i]) != null) {
            if (diff >= unit.limit && unit.limit != 0) {
                i++;
                continue;
            }
            // Integer division already truncates, so the count is rounded down, e.g. 5399 seconds
            // gives 1 hour.
            long diffCalc = (int)Math.floor(diff / unit.inSeconds);
            // A count of 1 drops the final letter to make the singular, as in "1 hora" or "1
            // semana"; "meses" needs its own case to become "mes".
            if (diffCalc == 1) {
                return diffCalc+" "+(unit.name.equals("meses") ? "mes" :
                        unit.name.substring(0, unit.name.length()-1));
            }
            return diffCalc+" "+unit.name;
        }
        return "";
    }

    /**
     * Same unit scan with short labels and no singular form, so a gap of 90 seconds gives "1min".
     */
    private static String timeAgo(long time, boolean short_format) {
        long now = System.currentTimeMillis() / 1000L;
        final int SECOND = 1;
        final int MINUTE = 60 * SECOND;
        final int HOUR = 60 * MINUTE;
        final int DAY = 24 * HOUR;
        final int WEEK = 7 * DAY;
        final int MONTH = 2629743;
        final int YEAR = 31556926;
        Unit[] units = {
                new Unit("s", MINUTE, SECOND),
                new Unit("min", HOUR, MINUTE),
                new Unit("h", DAY,  HOUR),
                new Unit("d", WEEK, DAY),
                new Unit("sem", MONTH, WEEK),
                new Unit("m", YEAR, MONTH),
                new Unit("a", 0, YEAR)
        };

        long diff = (int)((now - time));
        if (diff < 5) {
            return "ahora";
        }
        int i = 0;
        Unit unit;
        while ((unit = units[i]) != null) {
            if (diff >= unit.limit && unit.limit != 0) {
                i++;
                continue;
            }
            long diffCalc = (int)Math.floor(diff / unit.inSeconds);
            return diffCalc + unit.name;
        }
        return "";
    }

    /**
     * Expects day-month-year, then hour:minute:second with unpadded fields allowed. Null input
     * returns an empty string, and so does unparseable text after it is logged.
     */
    public static String parseTime(String time) {
        if (time != null) {
            SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy H:m:s", Locale.getDefault());
            try {
                return timeAgo(format.parse(time).getTime() / 1000L);
            } catch (ParseException e) {
                Log.e("BLD", e.getMessage(), e);
            }
        }
        return "";
    }

    /**
     * The flag's value is not read; this overload always uses the short labels.
     */
    public static String parseTime(String time, boolean short_format) {
        if (time != null) {
            SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy H:m:s", Locale.getDefault());
            try {
                return timeAgo(format.parse(time).getTime() / 1000L, true);
            } catch (ParseException e) {
                Log.e("BLD", e.getMessage(), e);
            }
        }
        return "";
    }

    static class Unit {
        final String name;
        final int limit;
        final int inSeconds;

        Unit(String name, int limit, int inSeconds) {
            this.name = name;
            this.limit = limit;
            this.inSeconds = inSeconds;
        }
    }
}
