/*
 * Covers locking a schedule plan. A lock sets the flag, switches biztype from A to B, and records
 * the current user and the time. On the plan's order line it moves the plan's quantity from
 * scheduled-unlocked to locked. A lock larger than the order's scheduled-unlocked total fails and
 * leaves both plan and rows as loaded; lock(qty) reloads the data with user 9 current before each
 * run.
 */
package kd.mmc.pfcs.opplugin.prolineschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.mmc.pfcs.opplugin.Scenarios;

class SchedulePlanLockOpTest {

    private static final String PLAN = "pfcs_schedulplan_s";

    /**
     * Order rows as loaded, each read as line:assigned/unscheduled/scheduled-unlocked/locked, then
     * a fifth quantity that stays 0 in these scenarios.
     */
    private static final String ROWS = "101:60/45/15/5/0 102:40/30/10/0/0";

    /** Plan P1 of the given quantity on line 101; the order has 25 scheduled and unlocked, 15 of them on 101. */
    private static OperationResult lock(int qty) {
        Scenarios.load("""
            {"user": 9, "data": {
              "bos_user": [{"id": 9, "number": "u9", "name": "Anna"}],
              "pfcs_unscheduleorder": [{"id": 1, "billno": "O1", "orderqty": 100, "entryentity": [
                {"appointline": {"id": 101}, "assaginedqty": 60, "unscheduledqty": 45, "scheduledunlockqty": 15, "locknum": 5},
                {"appointline": {"id": 102}, "assaginedqty": 40, "unscheduledqty": 30, "scheduledunlockqty": 10}]}],
              "pfcs_schedulplan_s": [{"id": 11, "billno": "P1", "sourceorderid": 1, "scheduleline": {"id": 101},
                "scheduleqty": %d, "datasource": "A", "lock": false, "biztype": "A"}]}}""".formatted(qty));
        return Scenarios.runByIds("lock", PLAN, new Object[] {11L});
    }

    @Test
    void lockMarksThePlanWithUserAndTimeAndMovesItsQuantityToLocked() {
        long before = System.currentTimeMillis();
        assertTrue(lock(15).isSuccess());
        DynamicObject plan = Scenarios.stored(PLAN, 11);
        assertTrue(plan.getBoolean("lock"));
        assertEquals("B", plan.getString("biztype"));
        // locker.name resolves through the bos_user row of id 9, which is the current user.
        assertEquals("Anna", plan.getString("locker.name"));
        Date lockTime = plan.getDate("locktime");
        // The lock time must fall between the test start, less 1000 ms, and now.
        assertTrue(lockTime.getTime() >= before - 1000 && lockTime.getTime() <= System.currentTimeMillis());
        assertEquals("101:60/45/0/20/0 102:40/30/10/0/0", OrderRows.of(1));
    }

    @Test
    void lockingMoreThanTheOrderHasScheduledAndUnlockedFailsAndLocksNothing() {
        OperationResult result = lock(26);
        assertFalse(result.isSuccess());
        assertEquals(List.of("本次锁定数量“26”大于待排产订单的累计已排未锁数量“25”。"), Scenarios.messages(result));
        assertFalse(Scenarios.stored(PLAN, 11).getBoolean("lock"));
        assertEquals(ROWS, OrderRows.of(1));
    }
}
