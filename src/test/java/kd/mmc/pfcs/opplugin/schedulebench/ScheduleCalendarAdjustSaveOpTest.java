/*
 * Checks that saving a calendar adjustment rejects overlapping shifts within a calendar row.
 * Shifts that merely touch count as overlapping, and a cross-day shift also covers the early hours
 * it runs into. Each offending row gets one message listing the 1-based indices of its clashing
 * shifts, and a rejected bill is not stored.
 */
package kd.mmc.pfcs.opplugin.schedulebench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.Database;
import kd.mmc.pfcs.opplugin.Scenarios;

class ScheduleCalendarAdjustSaveOpTest {

    private static final String ENTITY = "pfcs_calendaradjust";

    /**
     * The two placeholders take the calendar row number and the bracketed list of overlapping
     * shift indices.
     */
    private static final String ERROR = "第%s行日历详情的班次能力第%s行分录存在时间段重叠；\r\n";

    /** Saves one bill; a calendar row is shifts "start-end" split by spaces, a trailing "x" marking a cross-day shift. */
    private static OperationResult save(String... calendarRows) {
        Scenarios.load("{}");
        StringBuilder calendar = new StringBuilder();
        for (String calendarRow : calendarRows) {
            StringBuilder shifts = new StringBuilder();
            for (String shift : calendarRow.split(" ")) {
                // Drops the cross-day marker and splits on "-", giving the start and end hours
                // that go unquoted into the JSON.
                String[] s = shift.replace("x", "").split("-");
                shifts.append(shifts.length() == 0 ? "" : ",").append("""
                    {"workstarttime": %s, "workendtime": %s, "iscross": %s}""".formatted(s[0], s[1], shift.endsWith("x")));
            }
            calendar.append(calendar.length() == 0 ? "" : ",").append("{\"classentity\": [" + shifts + "]}");
        }
        return Scenarios.run("save", ENTITY, new DynamicObject[] {
            Scenarios.bill(ENTITY, "{\"billno\": \"CA1\", \"calendarentity\": [" + calendar + "]}")});
    }

    @Test
    void saveRejectsTouchingShifts() {
        // 12-14 starts where 8-12 ends; 15-17 leaves a gap and is not listed.
        OperationResult result = save("8-12 12-14 15-17");
        assertFalse(result.isSuccess());
        assertEquals(List.of(ERROR.formatted(1, "[1, 2]")), Scenarios.messages(result));
        assertTrue(Database.get().records(ENTITY).isEmpty());
    }

    @Test
    void crossDayShiftsOverlapEachOtherAndTheMorningTheyRunInto() {
        // Row 1: 22-6x and 20-2x share 22 to 2. Row 2: 22-6x runs to 6 and into 5-9. Row 3: 22-6x
        // covers 1-5 and touches 6-8.
        OperationResult result = save("8-17 22-6x 20-2x", "13-17 22-6x 5-9", "1-5 6-8 22-6x");
        assertEquals(List.of(ERROR.formatted(1, "[2, 3]"), ERROR.formatted(2, "[2, 3]"), ERROR.formatted(3, "[1, 2, 3]")),
            Scenarios.messages(result));

        // Here 22-6x ends before 8, and 20-2x ends before 3 and starts after 8-19 ends, so nothing
        // overlaps.
        result = save("8-12 13-17 22-6x", "20-2x 3-7 8-19");
        assertTrue(result.isSuccess());
        assertEquals(1, Database.get().records(ENTITY).size());
    }
}
