/*
 * Finds the nearest working day on or after a date using the org's calendars. Every calendar for
 * the org is scanned, and the earliest working day not before the given day wins.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织的工作日历（mpdm_workcalendar：组织org，日期分录dateentry的日期date和是否工作日isworkday）
 */
public class CalendarUtils {

    /**
     * 日期当天或之后最近的工作日。当天是工作日时返回原日期；日历中之后没有工作日时也返回原日期。
     */
    public static Date getRecentleWorkDate(DynamicObject org, Date date) {
        // Entry dates and the given date are both cut to midnight, so time of day plays no part in
        // the comparison.
        Date day = startOfDay(date);
        Date workDate = null;
        for (DynamicObject calendar : BusinessDataServiceHelper.load("mpdm_workcalendar", "org,dateentry",
                new QFilter[] { new QFilter("org", "=", org == null ? null : org.getPkValue()) })) {
            for (DynamicObject entry : calendar.getDynamicObjectCollection("dateentry")) {
                Date entryDate = startOfDay(entry.getDate("date"));
                if (entry.getBoolean("isworkday") && !entryDate.before(day)
                        && (workDate == null || entryDate.before(workDate))) {
                    workDate = entryDate;
                }
            }
        }
        // Example: a Saturday with weekends marked non-working returns the following Monday at
        // midnight. If the day itself is a working day, or no working day follows, the original
        // date is returned with its time.
        return workDate == null || workDate.equals(day) ? date : workDate;
    }

    private static Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
