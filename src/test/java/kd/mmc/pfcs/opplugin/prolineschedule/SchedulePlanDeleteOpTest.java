/*
 * Checks that deleting a schedule plan returns its quantity to its source order's line for the
 * plan's schedule line, and that the notWriteBackOrder variable skips that write-back.
 */
package kd.mmc.pfcs.opplugin.prolineschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.mmc.pfcs.opplugin.Scenarios;

class SchedulePlanDeleteOpTest {

    private static final String PLAN = "pfcs_schedulplan_s";

    private static void load() {
        Scenarios.load("""
            {"data": {
              "pfcs_unscheduleorder": [{"id": 1, "billno": "O1", "orderqty": 100, "entryentity": [
                {"appointline": {"id": 101}, "assaginedqty": 60, "unscheduledqty": 45, "scheduledunlockqty": 15},
                {"appointline": {"id": 102}, "assaginedqty": 40, "unscheduledqty": 30, "scheduledunlockqty": 10}]}],
              "pfcs_schedulplan_s": [{"id": 11, "billno": "P1", "sourceorderid": 1, "scheduleline": {"id": 101}, "scheduleqty": 15}]}}""");
    }

    @Test
    void deleteReturnsThePlanQuantityToItsOrderLine() {
        load();
        assertTrue(Scenarios.runByIds("delete", PLAN, new Object[] {11L}).isSuccess());
        assertNull(Scenarios.stored(PLAN, 11));
        assertEquals("101:60/60/0/0/0 102:40/30/10/0/0", OrderRows.of(1));
    }

    @Test
    void withNotWriteBackOrderOnlyThePlanGoes() {
        load();
        assertTrue(Scenarios.runByIds("delete", PLAN, new Object[] {11L}, "notWriteBackOrder", "true").isSuccess());
        assertNull(Scenarios.stored(PLAN, 11));
        // Both order lines keep their loaded quantities.
        assertEquals("101:60/45/15/0/0 102:40/30/10/0/0", OrderRows.of(1));
    }
}
