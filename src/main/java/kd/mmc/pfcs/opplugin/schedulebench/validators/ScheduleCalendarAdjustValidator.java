/*
 * Rejects a save when two shifts in the same calendar row overlap in time. validate compares every
 * pair of classentity rows within each calendarentity row. It uses compareDay1 when exactly one
 * shift crosses midnight and compareDay2 when neither does, and treats two cross-day shifts as
 * overlapping. Clashing row numbers are reported once per calendar row.
 */
package kd.mmc.pfcs.opplugin.schedulebench.validators;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ScheduleCalendarAdjustValidator extends AbstractValidator {

    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObjectCollection calendarColl = dynamicObject.getDynamicObjectCollection("calendarentity");

            for (int calendarIndex = 0; calendarIndex < calendarColl.size(); calendarIndex++) {
                DynamicObject calendarDyn = calendarColl.get(calendarIndex);
                DynamicObjectCollection classColl = calendarDyn.getDynamicObjectCollection("classentity");
                // Collects 1-based shift row numbers; a row that clashes with several others is
                // listed once.
                Set<Integer> set = new HashSet<>(8);

                for (int i = 0; i < classColl.size(); ++i) {
                    DynamicObject classDyn = classColl.get(i);
                    int workstarttime = classDyn.getInt("workstarttime");
                    int workendtime = classDyn.getInt("workendtime");
                    boolean iscrossDay = classDyn.getBoolean("iscross");

                    // Starting at i + 1 checks each unordered pair once, so a calendar row with
                    // fewer than two shifts never reports.
                    for (int j = i + 1; j < classColl.size(); ++j) {
                        DynamicObject afterClassDyn = classColl.get(j);
                        int start = afterClassDyn.getInt("workstarttime");
                        int end = afterClassDyn.getInt("workendtime");
                        boolean iscross = afterClassDyn.getBoolean("iscross");

                        // two cross-day shifts always overlap
                        if (this.compareDay1(workstarttime, workendtime, iscrossDay, iscross, start, end) || this.compareDay2(workstarttime, workendtime, iscrossDay, iscross, start, end) || iscross && iscrossDay) {
                            set.add(i + 1);
                            set.add(j + 1);
                        }
                    }
                }

                if (set.size() > 0) {
                    // One message per calendar row, naming that row as calendarIndex + 1 together
                    // with the set of clashing shift rows.
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1s行日历详情的班次能力第%2s行分录存在时间段重叠；\r\n", "ScheduleCalendarAdjustValidator_0", "mmc-pfcs-plugin", new Object[0]), (calendarIndex + 1) + "", set));
                }
            }
        }

    }

    // overlap check when exactly one of the two shifts crosses midnight
    private boolean compareDay1(int workStartTime, int workEndTime, boolean isCrossDay, boolean cross, int start, int end) {
        // Example: a shift from 8 to 17 and a cross-day shift from 22 to 6 give 8 <= 6 false and
        // 17 >= 22 false, so there is no overlap.
        return (!isCrossDay && cross || isCrossDay && !cross) && (workStartTime <= end || workEndTime >= start);
    }

    // overlap check when neither shift crosses midnight
    private boolean compareDay2(int workStartTime, int workEndTime, boolean isCrossDay, boolean cross, int start, int end) {
        // Two same-day ranges overlap when the larger start is not after the smaller end. For
        // example, 8–12 and 12–14 give 12 <= 12, so touching ends count as overlap.
        return !isCrossDay && !cross && Math.max(workStartTime, start) <= Math.min(workEndTime, end);
    }
}
