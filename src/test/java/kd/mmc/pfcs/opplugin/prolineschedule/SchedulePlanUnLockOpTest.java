/*
 * Covers unlocking a schedule plan. An unlock clears the flag, the locker and the lock time, and
 * sets biztype back to A. On the plan's order line it moves the plan's quantity from locked back
 * to scheduled-unlocked. An unlock larger than the order's locked total fails and keeps the lock
 * and the rows; unlock(qty) reloads P1, locked by user 9, before each run.
 */
package kd.mmc.pfcs.opplugin.prolineschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.mmc.pfcs.opplugin.Scenarios;

class SchedulePlanUnLockOpTest {

    private static final String PLAN = "pfcs_schedulplan_s";

    /** Locked plan P1 of the given quantity on line 101; the order has 15 locked, all on 101. */
    private static OperationResult unlock(int qty) {
        Scenarios.load("""
            {"user": 9, "data": {
              "pfcs_unscheduleorder": [{"id": 1, "billno": "O1", "orderqty": 100, "entryentity": [
                {"appointline": {"id": 101}, "assaginedqty": 60, "unscheduledqty": 40, "scheduledunlockqty": 5, "locknum": 15},
                {"appointline": {"id": 102}, "assaginedqty": 40, "unscheduledqty": 40}]}],
              "pfcs_schedulplan_s": [{"id": 11, "billno": "P1", "sourceorderid": 1, "scheduleline": {"id": 101},
                "scheduleqty": %d, "datasource": "A", "lock": true, "biztype": "B", "locker": {"id": 9},
                "locktime": "2024-05-01 10:00:00"}]}}""".formatted(qty));
        return Scenarios.runByIds("unlock", PLAN, new Object[] {11L});
    }

    @Test
    void unlockClearsTheLockAndMovesTheQuantityBackToScheduledUnlocked() {
        assertTrue(unlock(15).isSuccess());
        DynamicObject plan = Scenarios.stored(PLAN, 11);
        assertFalse(plan.getBoolean("lock"));
        assertEquals("A", plan.getString("biztype"));
        assertNull(plan.getDynamicObject("locker"));
        assertNull(plan.getDate("locktime"));
        assertEquals("101:60/40/20/0/0 102:40/40/0/0/0", OrderRows.of(1));
    }

    @Test
    void unlockingMoreThanIsLockedFailsAndKeepsTheLock() {
        // 16 is one more than the 15 locked on the order.
        OperationResult result = unlock(16);
        assertFalse(result.isSuccess());
        assertEquals(List.of("本次解锁数量“16”大于待排产订单的累计锁定数量“15”。"), Scenarios.messages(result));
        assertTrue(Scenarios.stored(PLAN, 11).getBoolean("lock"));
        // The rows are exactly as loaded.
        assertEquals("101:60/40/5/15/0 102:40/40/0/0/0", OrderRows.of(1));
    }
}
