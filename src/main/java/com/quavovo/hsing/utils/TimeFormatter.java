/*
 * Turns millisecond timestamps into display strings using shared static SimpleDateFormat objects.
 * The relative methods pick today, yesterday, this year or older by comparing Calendar fields in
 * the default time zone with the current time, then choose a formatter for each branch. A static
 * block switches most patterns to time-first, day-month-year order when ApiConfig.appName matches
 * either of two names, and formatYesterday reorders its label in the same case. SimpleDateFormat
 * is not synchronized, so these methods should be called from one thread at a time.
 */
package com.quavovo.hsing.utils;

import android.content.Context;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeFormatter {
    
    /**
     * The static block never reassigns this one, so today's times are HH:mm whatever the app name.
     */
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    private static SimpleDateFormat dateMinuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
    private static SimpleDateFormat dotDateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA);
    private static SimpleDateFormat monthDayFormat = new SimpleDateFormat("MM-dd", Locale.CHINA);
    private static SimpleDateFormat monthDayTimeFormat = new SimpleDateFormat("MM-dd  HH:mm", Locale.CHINA);
    private static SimpleDateFormat shortDateFormat = new SimpleDateFormat("yy-MM-dd", Locale.CHINA);
    private static SimpleDateFormat shortDateTimeFormat = new SimpleDateFormat("yy-MM-dd  HH:mm", Locale.CHINA);
    private static SimpleDateFormat hourMinuteSecondFormat = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
    private static SimpleDateFormat fullDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss", Locale.CHINA);
    private static SimpleDateFormat legacyDateFormat = new SimpleDateFormat("MM/dd/yy HH:mm", Locale.CHINA);
    private static SimpleDateFormat ecmTimeFormat = new SimpleDateFormat("HH:mm:ss:SSS", Locale.CHINA);
    private static SimpleDateFormat ecmFullFormat = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss.SSS", Locale.CHINA);

    // Legacy full datetime format
    private static SimpleDateFormat legacyFullFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
    
    /**
     * Has the same pattern as timeFormat and is also left unchanged by the static block.
     */
    private static SimpleDateFormat yesterdayTimeFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
    static
    {
        HSingApplication.getInstance();
    	
        // For these two names the date parts run day-month-year and the time comes first. For
        // example, dateTimeFormat becomes HH:mm:ss dd-MM-yyyy. timeFormat, hourMinuteSecondFormat,
        // ecmFullFormat and yesterdayTimeFormat keep their patterns.
        if(ApiConfig.appName.equals("singnow")||ApiConfig.appName.equals("wekara"))
        {
        	dateTimeFormat = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy", Locale.CHINA);
        	dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.CHINA);
        	dateMinuteFormat = new SimpleDateFormat("HH:mm dd-MM-yyyy", Locale.CHINA);
        	dotDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.CHINA);
        	monthDayFormat = new SimpleDateFormat("dd-MM", Locale.CHINA);
        	monthDayTimeFormat = new SimpleDateFormat("HH:mm  dd-MM", Locale.CHINA);
        	shortDateFormat = new SimpleDateFormat("dd-MM-yy", Locale.CHINA);
        	shortDateTimeFormat = new SimpleDateFormat("HH:mm  dd-MM-yy", Locale.CHINA);
        	fullDateTimeFormat = new SimpleDateFormat("HH.mm.ss-dd-MM-yyyy", Locale.CHINA);
        	legacyDateFormat = new SimpleDateFormat("HH:mm dd/MM/yy", Locale.CHINA);
        	ecmTimeFormat = new SimpleDateFormat("HH.mm.ss.SSS-dd-MM-yyyy", Locale.CHINA);
        	legacyFullFormat = new SimpleDateFormat("HHmmssddMMyyyy", Locale.CHINA);
        }
    }
    public static String formatTime(long time) {
        Date date = new Date(time);
        return timeFormat.format(date);
    }
    
    public static String formatDateTime(long time) {
        Date date = new Date(time);
        return dateTimeFormat.format(date);
    }
    
    /**
     * 相对时间格式化 - 完整版本
     * <p>格式规则：</p>
     * <ul>
     *   <li>10分钟内：显示"刚刚"</li>
     *   <li>今天：HH:mm (例如：10:30)</li>
     *   <li>昨天：昨天 HH:mm (例如：昨天 10:30)</li>
     *   <li>今年：MM-dd  HH:mm (例如：03-17  10:30)</li>
     *   <li>其他：yy-MM-dd  HH:mm (例如：24-03-17  10:30)</li>
     * </ul>
     * @param context 上下文
     * @param time 时间戳
     * @return 格式化后的时间字符串
     */
    public static String formatRelativeFull(@SuppressWarnings("unused") Context context, long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        Calendar now = Calendar.getInstance();
        
        int year = calendar.get(Calendar.YEAR);
        int currentYear = now.get(Calendar.YEAR);
        
        int month = calendar.get(Calendar.MONTH);
        int currentMonth = now.get(Calendar.MONTH);
        
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int currentDay = now.get(Calendar.DAY_OF_MONTH);
        
        // diff uses a fresh System.currentTimeMillis(). A timestamp 9 minutes old gives 540000,
        // which is no more than 600000, so "just now" is returned. A future timestamp gives a
        // negative diff and also returns "just now".
        long diff = System.currentTimeMillis() - time;
        
        // 10分钟内显示"刚刚"
        if (diff <= 10 * 60 * 1000) {
            return ResourceManager.getInstance().getString(R.string.just_now);
        }

        else if ((year == currentYear) && (month == currentMonth) && (day == currentDay)) {
            // 今天
            return formatTime(time);
        }
        else if (isYesterday(time)) {
            // 昨天
            return formatYesterday(time);
        }
        else if (year == currentYear) {
            // 今年
            return formatMonthDayTime(time);
        }
        else {
            // 其他年份
            return formatShortDateTime(time);
        }
    }
    
    /**
     * 相对时间格式化 - 简短版本
     * <p>格式规则：</p>
     * <ul>
     *   <li>今天：HH:mm (例如：10:30)</li>
     *   <li>昨天：昨天 HH:mm (例如：昨天 10:30)</li>
     *   <li>今年：MM-dd (例如：03-17)</li>
     *   <li>其他：yy-MM-dd (例如：24-03-17)</li>
     * </ul>
     * @param context 上下文
     * @param time 时间戳
     * @return 格式化后的时间字符串
     */
    public static String formatRelativeShort(@SuppressWarnings("unused") Context context, long time) {
        // Unlike formatRelativeFull, this has no "just now" branch, so a timestamp seconds old
        // still returns HH:mm.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        Calendar now = Calendar.getInstance();
        
        int year = calendar.get(Calendar.YEAR);
        int currentYear = now.get(Calendar.YEAR);
        
        int month = calendar.get(Calendar.MONTH);
        int currentMonth = now.get(Calendar.MONTH);
        
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int currentDay = now.get(Calendar.DAY_OF_MONTH);

        if ((year == currentYear) && (month == currentMonth) && (day == currentDay)) {
            // 今天
            return formatTime(time);
        }
        else if (isYesterday(time)) {
            // 昨天
            return formatYesterday(time);
        }
        else if (year == currentYear) {
            // 今年
            return formatMonthDay(time);
        }
        else {
            // 其他年份
            return formatShortDate(time);
        }
    }
    
    public static String formatDate(long time) {
        Date date = new Date(time);
        return dateFormat.format(date);
    }
    
    public static String formatDateMinute(long time) {
        Date date = new Date(time);
        return dateMinuteFormat.format(date);
    }
    
    public static String formatDotDate(long time) {
        Date date = new Date(time);
        return dotDateFormat.format(date);
    }
    
    public static String formatMonthDay(long time) {
        Date date = new Date(time);
        return monthDayFormat.format(date);
    }
    
    public static String formatMonthDayTime(long time) {
        Date date = new Date(time);
        return monthDayTimeFormat.format(date);
    }
    
    public static String formatShortDate(long time) {
        Date date = new Date(time);
        return shortDateFormat.format(date);
    }
    
    public static String formatShortDateTime(long time) {
        Date date = new Date(time);
        return shortDateTimeFormat.format(date);
    }
    
    /**
     * The yesterday label goes after the time for the two app names, giving "10:30 label", and
     * before it otherwise, giving "label 10:30".
     */
    public static String formatYesterday(long time) {
    	if(ApiConfig.appName.equals("singnow")||ApiConfig.appName.equals("wekara"))
    	{
    		return yesterdayTimeFormat.format(new Date(time)) + " "+ ResourceManager.getInstance().getString(R.string.yesterday);
    	}
        return ResourceManager.getInstance().getString(R.string.yesterday) + " " + yesterdayTimeFormat.format(new Date(time));
    }
    
    /**
     * Splits seconds into minutes and leftover seconds, each padded to two digits. For example,
     * 125 gives {"02","05"}. Minutes are not capped, so 6000 gives {"100","00"}. -5 gives
     * {"00","-5"}, because "-5" already has two characters.
     */
    public static String[] splitMinutes(long totalSeconds) {
        String[] timeArray = new String[2];
        long minutes = totalSeconds / 60;
        timeArray[0] = String.valueOf(minutes);
        timeArray[1] = String.valueOf(totalSeconds - minutes * 60);
        
        for (int i = 0; i < timeArray.length; i++) {
            // Only strings shorter than two characters get a leading zero.
            if (timeArray[i].length() < 2) {
                timeArray[i] = "0" + timeArray[i];
            }
        }
        
        return timeArray;
    }
    
    /**
     * Same padding as splitMinutes, with hours first. For example, 3725 gives hours 1, remaining
     * 125, minutes 2 and seconds 5, so {"01","02","05"}.
     */
    public static String[] splitHours(long totalSeconds) {
        String[] timeArray = new String[3];
        long hours = totalSeconds / 3600;
        long remainingSeconds = totalSeconds - hours * 3600;
        long minutes = remainingSeconds / 60;
        
        timeArray[0] = String.valueOf(hours);
        timeArray[1] = String.valueOf(minutes);
        timeArray[2] = String.valueOf(remainingSeconds - minutes * 60);
        
        for (int i = 0; i < timeArray.length; i++) {
            if (timeArray[i].length() < 2) {
                timeArray[i] = "0" + timeArray[i];
            }
        }
        
        return timeArray;
    }

    /**
     * 判断是否是今天
     * @param time 时间戳（毫秒）
     * @return 如果是今天返回true，否则返回false
     */
    public static boolean isToday(long time) {
        // Uses the same field comparison as the relative methods, which repeat it inline, in the
        // default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        Calendar now = Calendar.getInstance();
        
        int year = calendar.get(Calendar.YEAR);
        int currentYear = now.get(Calendar.YEAR);
        
        int month = calendar.get(Calendar.MONTH);
        int currentMonth = now.get(Calendar.MONTH);
        
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int currentDay = now.get(Calendar.DAY_OF_MONTH);
        
        return (year == currentYear) && (month == currentMonth) && (day == currentDay);
    }

    /**
     * Calendar.add with -1 day rolls back across a year boundary, so on the first day of a year
     * the last day of the previous year matches. Year and day of year are then compared.
     */
    private static boolean isYesterday(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        return (calendar.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR))
                && (calendar.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * 相对时间格式化 - 包含时间（不包括10分钟"刚刚"逻辑）
     * <p>格式规则：</p>
     * <ul>
     *   <li>今天：HH:mm (例如：10:30)</li>
     *   <li>昨天：昨天 HH:mm (例如：昨天 10:30)</li>
     *   <li>今年：MM-dd  HH:mm (例如：03-17  10:30)</li>
     *   <li>其他：yy-MM-dd (例如：24-03-17)</li>
     * </ul>
     * @param context 上下文
     * @param time 时间戳
     * @return 格式化后的时间字符串
     */
    public static String formatRelativeWithTime(@SuppressWarnings("unused") Context context, long time) {
        // Shares its branch order with formatRelativeWithDateTime; the two differ only in the
        // older-year branch, which here drops the time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        Calendar now = Calendar.getInstance();
        
        int year = calendar.get(Calendar.YEAR);
        int currentYear = now.get(Calendar.YEAR);
        
        int month = calendar.get(Calendar.MONTH);
        int currentMonth = now.get(Calendar.MONTH);
        
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int currentDay = now.get(Calendar.DAY_OF_MONTH);

        if ((year == currentYear) && (month == currentMonth) && (day == currentDay)) {
            // 今天
            return formatTime(time);
        }
        else if (isYesterday(time)) {
            // 昨天
            return formatYesterday(time);
        }
        else if (year == currentYear) {
            // 今年
            return formatMonthDayTime(time);
        }
        else {
            // 其他年份
            return formatShortDate(time);
        }
    }

    /**
     * 相对时间格式化 - 日期+时间（不包括"刚刚"）
     * <p>格式规则：</p>
     * <ul>
     *   <li>今天：HH:mm (例如：10:30)</li>
     *   <li>昨天：昨天 HH:mm (例如：昨天 10:30)</li>
     *   <li>今年：MM-dd  HH:mm (例如：03-17  10:30)</li>
     *   <li>其他：yy-MM-dd  HH:mm (例如：24-03-17  10:30)</li>
     * </ul>
     * @param context 上下文
     * @param time 时间戳
     * @return 格式化后的时间字符串
     */
    public static String formatRelativeWithDateTime(@SuppressWarnings("unused") Context context, long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        Calendar now = Calendar.getInstance();
        
        int year = calendar.get(Calendar.YEAR);
        int currentYear = now.get(Calendar.YEAR);
        
        int month = calendar.get(Calendar.MONTH);
        int currentMonth = now.get(Calendar.MONTH);
        
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int currentDay = now.get(Calendar.DAY_OF_MONTH);

        // Today is tested first; a later time on the current date also counts as today and is
        // shown as HH:mm.
        if ((year == currentYear) && (month == currentMonth) && (day == currentDay)) {
            // 今天
            return formatTime(time);
        }
        else if (isYesterday(time)) {
            // 昨天
            return formatYesterday(time);
        }
        else if (year == currentYear) {
            // 今年
            return formatMonthDayTime(time);
        }
        else {
            // 其他年份
            return formatShortDateTime(time);
        }
    }

    /**
     * 旧版相对时间格式化（兼容方法）
     * <p>格式规则：</p>
     * <ul>
     *   <li>今天：HH:mm</li>
     *   <li>昨天：昨天 HH:mm</li>
     *   <li>其他：日期 HH:mm</li>
     * </ul>
     * @param context 上下文
     * @param time 时间戳
     * @return 格式化后的时间字符串
     */
    public static String formatLegacyRelative(@SuppressWarnings("unused") Context context, long time) {
        // Uses the Date getters for day, month and year in the local time zone. The today and
        // yesterday tests match the Calendar-based methods.
        Date  nowtime = new Date(time);
        Date now = new Date();
        int  _kCFSecondsInDay = 86400 * 1000;
        int day = nowtime.getDate();
        int currentDay = now.getDate();
        long oneDayBefore = ((now.getTime() - nowtime.getTime() + 1000 * 1000) / _kCFSecondsInDay);

        if ((now.getYear() == nowtime.getYear()) && (now.getMonth() == nowtime.getMonth()) && (currentDay == day) ) {
            return formatTime(time);
        } else if (isYesterday(time)) {
            return formatYesterday(time);
        }

        // Every other case, including future days and earlier years, is formatDate, a space, then
        // HH:mm; with the two app names, formatDate is dd-MM-yyyy.
        return formatDate(time)+" "+formatTime(time);
    }

    /**
     * 相对时间格式化 - 包含日期时间（兼容别名）
     * @param context 上下文
     * @param time 时间戳
     * @return 格式化后的时间字符串
     */
    public static String formatRelativeAlt(Context context, long time) {
        // Delegates unchanged. No relative formatter reads the context, so any value, including
        // null, gives the same result.
        return formatRelativeWithDateTime(context, time);
    }

    /**
     * 相对时间格式化 - 完整版本（兼容别名）
     * @param context 上下文
     * @param time 时间戳
     * @return 格式化后的时间字符串
     */
    public static String formatRelativeFullAlt(Context context, long time) {
        return formatRelativeFull(context, time);
    }

    /**
     * 相对时间格式化 - 短版本（兼容别名）
     * @param context 上下文
     * @param time 时间戳
     * @return 格式化后的时间字符串
     */
    public static String formatRelativeShortAlt(Context context, long time) {
        return formatRelativeShort(context, time);
    }

}
