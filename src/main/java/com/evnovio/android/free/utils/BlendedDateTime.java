/*
 * Parses and formats date-time strings in the "dd-MM-yyyy HH:mm:ss" pattern, mostly with
 * Joda-Time. The conversion helpers move such strings between UTC and the device zone. parseDate
 * gives the DateTime the comparators sort by, and the readable helpers build weekday, day and
 * month text in the app's configured locale.
 */
package com.evnovio.android.free.utils;

import android.util.Log;

import com.evnovio.android.free.R;
import com.evnovio.android.free.controller.service.push.BlendedApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;

public class BlendedDateTime {
    public static long t0;

    /**
     * Parses fechaStr in timezoneTarget, adds the device zone's current offset, then formats again
     * in timezoneTarget. With UTC and a device at UTC+2, a time of 10:00:00 comes out as 12:00:00
     * with the date part unchanged.
     */
    private static String convertDateString(String fechaStr, String format, String timezoneTarget) {
        long millis = System.currentTimeMillis();
        Date fechaActual = new Date(millis);
        Date fechaResult = null;

        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone(timezoneTarget));

        try {
            fechaResult = dateFormat.parse(fechaStr);
        } catch (ParseException e) {
            Log.e("BLD", e.getMessage(), e);
        }

        if (fechaResult != null) {
            TimeZone tz = TimeZone.getDefault();
            long msFromEpochGmt = fechaResult.getTime();
            int offset = tz.getOffset(fechaActual.getTime());

            return dateFormat.format(new Date(msFromEpochGmt + offset));
        }

        // Reached when parsing failed; the ParseException is only logged.
        return "";
    }

    public static String convertDateStringFromUTC(String fechaStr) {
        return convertDateString(fechaStr, "dd-MM-yyyy HH:mm:ss", "UTC");
    }

    /**
     * The input is read in Joda's default zone and printed in UTC, so with a default zone of UTC-3
     * a time of 10:00:00 comes out as 13:00:00.
     */
    public static String convertDateStringToUTC(String fechaStr) {
        String pattern = "dd-MM-yyyy HH:mm:ss";
        DateTime dtOrg = DateTimeFormat.forPattern(pattern).parseDateTime(fechaStr);
        DateTime dtUTC = dtOrg.withZone(DateTimeZone.forID("UTC"));

        return dtUTC.toString(pattern);
    }


    /**
     * Text that does not match the pattern makes parseDateTime throw IllegalArgumentException,
     * which also happens while the comparators sort.
     */
    public static DateTime parseDate(String fecha) {
        String pattern = "dd-MM-yyyy HH:mm:ss";
        return DateTimeFormat.forPattern(pattern).parseDateTime(fecha);
    }

    public static String getCurrentTime() {
        long millis = System.currentTimeMillis();
        return new Date(millis).toString();
    }

    public static String getDiaDeSemana(String fecha, String formatFecha) {
        Locale local = BlendedApplication.getAppContext().getResources().getConfiguration().locale;
        DateTime dt = DateTimeFormat.forPattern(formatFecha).parseDateTime(fecha);
        return dt.dayOfWeek().getAsText(local);
    }

    /**
     * Gives the weekday, day of month, the of string resource, the month name passed through
     * Utils.capitalize, and HH:mm.
     */
    public static String getFechaYHoraLegible(String fecha) {
        String dateFormat = "dd-MM-yyyy HH:mm:ss";
        Locale locale = BlendedApplication.getAppContext().getResources().getConfiguration().locale;
        DateTimeZone defaultZone = DateTimeZone.forTimeZone(TimeZone.getDefault());

        DateTime dt = DateTimeFormat.forPattern(dateFormat).withZone(defaultZone).parseDateTime(fecha);

        return dt.dayOfWeek().getAsText(locale) + " "
                + dt.getDayOfMonth() + " "
                + BlendedApplication.getAppContext().getString(R.string.of) + " "
                + Utils.capitalize(dt.monthOfYear().getAsText(locale))
                + " " + dt.toString("HH:mm")
                ;
    }

    /**
     * Same as getFechaYHoraLegible, but with no time and no Utils.capitalize on the month name.
     */
    public static String getFechaLegible(String fecha) {
        String dateFormat = "dd-MM-yyyy HH:mm:ss";
        Locale locale = BlendedApplication.getAppContext().getResources().getConfiguration().locale;
        DateTimeZone defaultZone = DateTimeZone.forTimeZone(TimeZone.getDefault());

        DateTime dt = DateTimeFormat.forPattern(dateFormat).withZone(defaultZone).parseDateTime(fecha);

        return dt.dayOfWeek().getAsText(locale) + " "
                + dt.getDayOfMonth() + " "
                + BlendedApplication.getAppContext().getString(R.string.of) + " "
                + dt.monthOfYear().getAsText(locale);
    }

    /**
     * Keeps only the hour and minute, so 09:05:30 gives "09:05".
     */
    public static String getHorasMinutos(String fecha) {
        String dateFormat = "dd-MM-yyyy HH:mm:ss";
        DateTime dt = DateTimeFormat.forPattern(dateFormat).parseDateTime(fecha);
        LocalTime lt = dt.toLocalTime();
        return lt.toString("HH:mm");
    }

}
