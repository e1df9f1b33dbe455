/*
 * Turns a year/month/day birthday string into whole years, months or days of age, and builds the
 * birthday for a given age. All the arithmetic goes through two helpers. parse sets a cleared
 * Calendar to midnight on the date, and monthsBetween counts whole months up to today.
 */
package app.util;

import java.util.Calendar;

/**
 * 生日按应用保存的 年/月/日 格式，如 2015/6/1(月从 1 开始)。
 */
public class DateUtils {

    /**
     * 到今天满几周岁
     */
    public static int yearsBetween(String birthday) {
        int months = monthsBetween(birthday);
        return months / 12;
    }

    /**
     * 不满一岁时的年龄：满一个月为 "N个月"，否则 "N天"
     */
    public static String formatAge(String birthday) {
        int months = monthsBetween(birthday);
        if (months > 0) {
            return months + "个月";
        }
        // Reached only when less than one full month has passed, so days is 0 to about 30.
        long days = (System.currentTimeMillis() - parse(birthday).getTimeInMillis()) / (24 * 60 * 60 * 1000L);
        return days + "天";
    }

    /**
     * 今天往前 years 年的日期，即该年龄的生日
     */
    public static String pastDate(int years) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -years);
        // Adds 1 to the month to return to the 1-based form that parse expects.
        return String.format("%s/%s/%s", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    private static int monthsBetween(String birthday) {
        Calendar birth = parse(birthday);
        Calendar now = Calendar.getInstance();
        // Example: born on day 20 of a month and today is day 10 of the same month a year later:
        // 12 + 0 = 12, then 10 < 20 gives 11 months.
        int months = (now.get(Calendar.YEAR) - birth.get(Calendar.YEAR)) * 12
                + now.get(Calendar.MONTH) - birth.get(Calendar.MONTH);
        // 本月还没到生日那天
        if (now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH)) {
            months--;
        }
        return months;
    }

    private static Calendar parse(String birthday) {
        String[] ymd = birthday.split("/");
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // The string's month starts at 1 and Calendar's at 0; a string without three numeric parts
        // throws.
        calendar.set(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
        return calendar;
    }
}
