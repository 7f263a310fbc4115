/*
 * Stand-in for the master-data module's calendar helper: a work centre (mpdm_workcentre) names its
 * production calendar in its calendar reference, and a calendar (mpdm_calendar) lists its rest days
 * as the date of each row of its restdays entry; every other day is a working day.
 */
package kd.bd.mpdm.common.calendar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Database;

public class CalendarHelper {

    /**
     * The id of the work centre's calendar, 0 when the work centre or its calendar is missing.
     */
    public static Long getProductCalendarIdByWorkCenterId(Long workCentreId) {
        DynamicObject workCentre = Database.get().load("mpdm_workcentre", workCentreId);
        return workCentre == null ? 0L : workCentre.getLong("calendar_id");
    }

    /**
     * The date moved by |days| working days of the calendar, backwards for negative days, keeping
     * its time of day.
     */
    public static Date getRecentlyWorkDate(Long workCentreId, String dateType, String workType, Long calendarId,
        Date date, int days) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Set<String> restDays = new HashSet<>();
        DynamicObject calendar = Database.get().load("mpdm_calendar", calendarId);
        if (calendar != null) {
            for (DynamicObject row : calendar.getDynamicObjectCollection("restdays")) {
                restDays.add(day.format(row.getDate("date")));
            }
        }
        Calendar moved = Calendar.getInstance();
        moved.setTime(date);
        int step = days < 0 ? -1 : 1;
        for (int i = 0; i < Math.abs(days); i++) {
            do {
                moved.add(Calendar.DAY_OF_MONTH, step);
            } while (restDays.contains(day.format(moved.getTime())));
        }
        return moved.getTime();
    }
}
