package com.dalteria.myreader.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date helpers. Stored dates are text in the form yyyy-MM-dd HH:mm:ss, local time.
 */
public class DateUtils {

    public static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    private static final Pattern FULL_DATE = Pattern.compile(
            "(\\d{4})\\s*[-/.年]\\s*(\\d{1,2})\\s*[-/.月]\\s*(\\d{1,2})\\s*日?"
                    + "(?:\\D{0,3}?(\\d{1,2})\\s*[:时点]\\s*(\\d{1,2})(?:\\s*[:分]\\s*(\\d{1,2}))?)?");
    private static final Pattern SHORT_DATE = Pattern.compile(
            "(\\d{1,2})\\s*[-/.月]\\s*(\\d{1,2})\\s*日?"
                    + "(?:\\D{0,3}?(\\d{1,2})\\s*[:时点]\\s*(\\d{1,2})(?:\\s*[:分]\\s*(\\d{1,2}))?)?");
    private static final Pattern TIME_ONLY = Pattern.compile("(\\d{1,2})\\s*:\\s*(\\d{1,2})(?:\\s*:\\s*(\\d{1,2}))?");
    private static final Pattern AGO_CN = Pattern.compile("(\\d+)\\s*(秒|分钟|小时|天|周|个月|月|年)前");
    private static final Pattern AGO_EN = Pattern.compile("(\\d+)\\s*(second|minute|min|hour|day|week|month|year)s?\\s+ago",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern WEEKDAY = Pattern.compile("(?:星期|周|礼拜)([一二三四五六日天])");

    private static final String[] ENGLISH_PATTERNS = {
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            "EEE, d MMM yyyy HH:mm Z",
            "dd MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss",
            "MMM d, yyyy h:mm:ss a",
            "MMM d, yyyy",
    };

    public static String getCurrentTime() {
        return format(new Date(), DEFAULT_PATTERN);
    }

    public static String getCurrentDate(String pattern) {
        return format(new Date(), pattern);
    }

    /**
     * Today moved by dayOffset days (0 today, -1 yesterday), in the given pattern.
     */
    public static String getDate(String pattern, int dayOffset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
        return format(calendar.getTime(), pattern);
    }

    public static String format(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }

    /**
     * Local time in yyyy-MM-dd HH:mm:ss.
     */
    public static String formatLocal(Date date) {
        return format(date, DEFAULT_PATTERN);
    }

    public static String toDateStr(long millis) {
        return format(new Date(millis), DEFAULT_PATTERN);
    }

    public static String formatDateLong(long millis) {
        return format(new Date(millis), DEFAULT_PATTERN);
    }

    /**
     * Reads src in srcPattern (or, failing that, in any form formatDateStr knows) and writes it in
     * dstPattern. Text that cannot be read comes back unchanged.
     */
    public static String format(String src, String srcPattern, String dstPattern) {
        if (src == null || src.trim().length() == 0) {
            return src;
        }
        Date date;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(srcPattern, Locale.CHINA);
            sdf.setLenient(false);
            date = sdf.parse(src.trim());
        } catch (ParseException e) {
            date = parseLoose(src);
        }
        return date == null ? src : format(date, dstPattern);
    }

    /**
     * Reads a date made only of digits: yyyyMMdd, or seconds / milliseconds since 1970.
     * Returns null for anything else.
     */
    public static Date parser(String digits) {
        if (digits == null || !digits.matches("\\d+")) {
            return null;
        }
        try {
            switch (digits.length()) {
                case 8:
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
                    sdf.setLenient(false);
                    return sdf.parse(digits);
                case 10:
                    return new Date(Long.parseLong(digits) * 1000L);
                case 13:
                    return new Date(Long.parseLong(digits));
                default:
                    return null;
            }
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Whole hours between millis and now.
     */
    public static long hourAgo(long millis) {
        return (System.currentTimeMillis() - millis) / HOUR;
    }

    /**
     * Normalises a date as scraped from a page ("2018-5-12 9:30", "2018年05月12日", "05-12 12:30",
     * "3小时前", "昨天 12:30", seconds since 1970, RFC 822, ...) to outPattern.
     *
     * @throws IllegalArgumentException when the text holds no date it can read
     */
    public static String formatDateStr(String outPattern, String looseDate) {
        Date date = parseLoose(looseDate);
        if (date == null) {
            throw new IllegalArgumentException("Unparseable date: " + looseDate);
        }
        return format(date, outPattern);
    }

    /**
     * A weekday name ("星期三", "周三") becomes the latest such day up to today; other text is read
     * as formatDateStr reads it. Text that cannot be read comes back unchanged.
     */
    public static String week2DateTime(String pattern, String text) {
        if (text == null) {
            return "";
        }
        Matcher m = WEEKDAY.matcher(text);
        if (m.find()) {
            int weekday = "日天一二三四五六".indexOf(m.group(1));
            // Calendar.SUNDAY is 1; 日 and 天 both mean Sunday.
            int target = weekday <= 1 ? Calendar.SUNDAY : weekday;
            Calendar calendar = Calendar.getInstance();
            int diff = (calendar.get(Calendar.DAY_OF_WEEK) - target + 7) % 7;
            calendar.add(Calendar.DAY_OF_MONTH, -diff);
            return format(calendar.getTime(), pattern);
        }
        Date date = parseLoose(text);
        return date == null ? text : format(date, pattern);
    }

    /**
     * Relative text for a stored date: 刚刚, n分钟前, n小时前, 昨天 HH:mm, 前天 HH:mm, n天前, MM-dd or
     * yyyy-MM-dd. Text that is no date comes back unchanged ("" for null).
     */
    public static String getFuzzy2(String dateText) {
        Date date = parseLoose(dateText);
        if (date == null) {
            return dateText == null ? "" : dateText;
        }
        long now = System.currentTimeMillis();
        long diff = now - date.getTime();
        if (diff < -MINUTE) {
            return format(date, "yyyy-MM-dd HH:mm");
        }
        if (diff < MINUTE) {
            return "刚刚";
        }
        if (diff < HOUR) {
            return (diff / MINUTE) + "分钟前";
        }
        int days = daysBetween(date, new Date(now));
        if (days == 0) {
            return (diff / HOUR) + "小时前";
        }
        if (days == 1) {
            return "昨天 " + format(date, "HH:mm");
        }
        if (days == 2) {
            return "前天 " + format(date, "HH:mm");
        }
        if (days < 30) {
            return days + "天前";
        }
        if (format(date, "yyyy").equals(format(new Date(now), "yyyy"))) {
            return format(date, "MM-dd");
        }
        return format(date, "yyyy-MM-dd");
    }

    /**
     * Coarser relative text: 今天 HH:mm, 昨天, 前天, n天前 within a week, else yyyy-MM-dd.
     * Text that is no date comes back unchanged ("" for null).
     */
    public static String getFuzzy(String dateText) {
        Date date = parseLoose(dateText);
        if (date == null) {
            return dateText == null ? "" : dateText;
        }
        int days = daysBetween(date, new Date());
        if (days < 0) {
            return format(date, "yyyy-MM-dd");
        }
        if (days == 0) {
            return "今天 " + format(date, "HH:mm");
        }
        if (days == 1) {
            return "昨天";
        }
        if (days == 2) {
            return "前天";
        }
        if (days < 7) {
            return days + "天前";
        }
        return format(date, "yyyy-MM-dd");
    }

    /**
     * Calendar days from 'from' to 'to' (0 when both fall on the same day).
     */
    private static int daysBetween(Date from, Date to) {
        Calendar a = startOfDay(from);
        Calendar b = startOfDay(to);
        return (int) Math.round((b.getTimeInMillis() - a.getTimeInMillis()) / (double) DAY);
    }

    private static Calendar startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Reads a date in any of the forms listed at formatDateStr; null when none fits.
     */
    private static Date parseLoose(String text) {
        if (text == null) {
            return null;
        }
        String s = text.replace('\u00a0', ' ').replace('\u3000', ' ').trim();
        // A link is no date, even when its path holds one.
        if (s.length() == 0 || s.contains("://")) {
            return null;
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(DEFAULT_PATTERN, Locale.CHINA);
            sdf.setLenient(false);
            if (s.length() == DEFAULT_PATTERN.length()) {
                return sdf.parse(s);
            }
        } catch (ParseException e) {
            // other forms below
        }
        if (s.matches("\\d+")) {
            if (s.length() == 14 || s.length() == 12) {
                return parseStrict(s, s.length() == 14 ? "yyyyMMddHHmmss" : "yyyyMMddHHmm");
            }
            return parser(s);
        }
        Date relative = parseRelative(s);
        if (relative != null) {
            return relative;
        }
        for (String pattern : ENGLISH_PATTERNS) {
            Date date = parseStrict(s, pattern, Locale.US);
            if (date != null) {
                return date;
            }
        }
        Matcher m = FULL_DATE.matcher(s);
        if (m.find()) {
            return build(toInt(m.group(1)), toInt(m.group(2)), toInt(m.group(3)),
                    toInt(m.group(4)), toInt(m.group(5)), toInt(m.group(6)));
        }
        m = SHORT_DATE.matcher(s);
        if (m.find() && !s.matches(".*\\d{3,}.*")) {
            Calendar now = Calendar.getInstance();
            Date date = build(now.get(Calendar.YEAR), toInt(m.group(1)), toInt(m.group(2)),
                    toInt(m.group(3)), toInt(m.group(4)), toInt(m.group(5)));
            // A month-day later than tomorrow belongs to last year.
            if (date != null && date.getTime() - now.getTimeInMillis() > DAY) {
                Calendar c = Calendar.getInstance();
                c.setTime(date);
                c.add(Calendar.YEAR, -1);
                date = c.getTime();
            }
            return date;
        }
        m = TIME_ONLY.matcher(s);
        if (m.matches()) {
            Calendar now = Calendar.getInstance();
            return build(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                    toInt(m.group(1)), toInt(m.group(2)), toInt(m.group(3)));
        }
        return null;
    }

    /**
     * 刚刚, 今天/昨天/前天 [HH:mm], n分钟前 ..., n minutes ago ...
     */
    private static Date parseRelative(String s) {
        Calendar calendar = Calendar.getInstance();
        if (s.startsWith("刚刚") || s.equalsIgnoreCase("just now")) {
            return calendar.getTime();
        }
        int dayShift = s.startsWith("今天") ? 0 : s.startsWith("昨天") ? -1 : s.startsWith("前天") ? -2 : 1;
        if (dayShift <= 0) {
            calendar.add(Calendar.DAY_OF_MONTH, dayShift);
            Matcher t = TIME_ONLY.matcher(s);
            if (t.find()) {
                return build(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                        calendar.get(Calendar.DAY_OF_MONTH), toInt(t.group(1)), toInt(t.group(2)), toInt(t.group(3)));
            }
            return calendar.getTime();
        }
        Matcher m = AGO_CN.matcher(s);
        String unit = null;
        int amount = 0;
        if (m.find()) {
            amount = Integer.parseInt(m.group(1));
            unit = m.group(2);
        } else {
            m = AGO_EN.matcher(s);
            if (m.find()) {
                amount = Integer.parseInt(m.group(1));
                unit = m.group(2).toLowerCase(Locale.US);
            }
        }
        if (unit == null) {
            return null;
        }
        switch (unit) {
            case "秒":
            case "second":
                calendar.add(Calendar.SECOND, -amount);
                break;
            case "分钟":
            case "minute":
            case "min":
                calendar.add(Calendar.MINUTE, -amount);
                break;
            case "小时":
            case "hour":
                calendar.add(Calendar.HOUR_OF_DAY, -amount);
                break;
            case "天":
            case "day":
                calendar.add(Calendar.DAY_OF_MONTH, -amount);
                break;
            case "周":
            case "week":
                calendar.add(Calendar.DAY_OF_MONTH, -7 * amount);
                break;
            case "个月":
            case "月":
            case "month":
                calendar.add(Calendar.MONTH, -amount);
                break;
            default:
                calendar.add(Calendar.YEAR, -amount);
                break;
        }
        return calendar.getTime();
    }

    private static Date build(int year, int month, int day, int hour, int minute, int second) {
        if (month < 1 || month > 12 || day < 1 || day > 31 || hour > 23 || minute > 59 || second > 59) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setLenient(false);
        calendar.clear();
        calendar.set(year, month - 1, day, Math.max(hour, 0), Math.max(minute, 0), Math.max(second, 0));
        try {
            return calendar.getTime();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static int toInt(String digits) {
        return digits == null ? 0 : Integer.parseInt(digits);
    }

    private static Date parseStrict(String s, String pattern) {
        return parseStrict(s, pattern, Locale.CHINA);
    }

    private static Date parseStrict(String s, String pattern, Locale locale) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale);
            sdf.setLenient(false);
            return sdf.parse(s);
        } catch (ParseException e) {
            return null;
        }
    }
}
