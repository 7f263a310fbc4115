/*
 * Covers deleting schedule plans with and without the workbench. From the workbench with a
 * paramId, a source plan returns its quantity to its own order. A merged-demand plan spreads its
 * quantity back over the orders sharing its merge key. Without a paramId the merged plan is
 * deleted but returns nothing, and outside the workbench deleting it is refused; the data is
 * reloaded before each test.
 */
package kd.mmc.pfcs.opplugin.prolineschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.mmc.pfcs.opplugin.Scenarios;

class WorkBenchSchedulePlanDeleteOpTest {

    private static final String PLAN = "pfcs_schedulplan_s";

    /** Merge key K: source order O1 and non-source order O2; O3 is the source order of P1. P2 is merged demand. */
    @BeforeEach
    void load() {
        Scenarios.load("""
            {"data": {
              "pfcs_unscheduleorder": [
                {"id": 1, "billno": "O1", "datasource": "A", "mergekey": "K", "orderqty": 30, "entryentity": [
                  {"appointline": {"id": 101}, "assaginedqty": 30, "unscheduledqty": 10, "scheduledunlockqty": 20}]},
                {"id": 2, "billno": "O2", "datasource": "B", "mergekey": "K", "orderqty": 10, "entryentity": [
                  {"appointline": {"id": 101}, "assaginedqty": 10, "scheduledunlockqty": 10}]},
                {"id": 3, "billno": "O3", "orderqty": 50, "entryentity": [
                  {"appointline": {"id": 102}, "assaginedqty": 50, "unscheduledqty": 42, "scheduledunlockqty": 8}]}],
              "pfcs_schedulplan_s": [
                {"id": 11, "billno": "P1", "sourceorderid": 3, "scheduleline": {"id": 102}, "scheduleqty": 8, "datasource": "A"},
                {"id": 12, "billno": "P2", "sourceorderid": 0, "scheduleline": {"id": 101}, "scheduleqty": 25,
                 "datasource": "C", "mergekey": "K"}]}}""");
    }

    @Test
    void aWorkbenchDeleteReturnsSourceAndMergedPlansToTheirOrders() {
        // Both options are passed as name/value pairs after the ids.
        assertTrue(Scenarios.runByIds("delete", PLAN, new Object[] {11L, 12L}, "fromWorkBench", "true", "paramId", "7")
            .isSuccess());
        assertNull(Scenarios.stored(PLAN, 11));
        assertNull(Scenarios.stored(PLAN, 12));
        // 25 goes back to the source order first (20), the rest (5) to the non-source order
        assertEquals("101:30/30/0/0/0", OrderRows.of(1));
        // O2 gives back the remaining 5: unscheduled goes 0 -> 5 and scheduled goes 10 -> 5.
        assertEquals("101:10/5/5/0/0", OrderRows.of(2));
        // P1's 8 goes to its own source order O3, giving 42 + 8 = 50.
        assertEquals("102:50/50/0/0/0", OrderRows.of(3));
    }

    @Test
    void withoutAPlanParameterOnlyTheSourcePlanGoesBack() {
        // This is the same delete with no paramId.
        assertTrue(Scenarios.runByIds("delete", PLAN, new Object[] {11L, 12L}, "fromWorkBench", "true").isSuccess());
        assertNull(Scenarios.stored(PLAN, 12));
        // O1 and O2 keep their scheduled quantities even though P2 is gone; only O3 gets P1's 8
        // back.
        assertEquals("101:30/10/20/0/0", OrderRows.of(1));
        assertEquals("101:10/0/10/0/0", OrderRows.of(2));
        assertEquals("102:50/50/0/0/0", OrderRows.of(3));
    }

    @Test
    void outsideTheWorkbenchAMergedPlanIsKept() {
        // No fromWorkBench option is given this time.
        OperationResult result = Scenarios.runByIds("delete", PLAN, new Object[] {12L});
        assertFalse(result.isSuccess());
        assertEquals(List.of("该计划由合并待排产需求生成，当前操作涉及待排产订单的动态反写，请前往排产工作台进行处理。"),
            Scenarios.messages(result));
        // The refused plan is still stored and O1 is untouched.
        assertNotNull(Scenarios.stored(PLAN, 12));
        assertEquals("101:30/10/20/0/0", OrderRows.of(1));
    }
}
