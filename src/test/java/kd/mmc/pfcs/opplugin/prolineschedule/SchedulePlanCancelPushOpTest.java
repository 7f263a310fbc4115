/*
 * Tests cancelling the push of schedule plans. The target manufacturing order is deleted, the
 * plan's push fields are cleared, and the source order row for the plan's line moves the pushed
 * quantity back to locked. Plans from plan orders or merged demand are refused, leaving target,
 * plan and order unchanged. Each test starts from the records loaded before it.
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.mmc.pfcs.opplugin.Scenarios;

class SchedulePlanCancelPushOpTest {

    private static final String PLAN = "pfcs_schedulplan_s";

    private static final String TARGET = "pom_mftorder";

    /**
     * P1 pushed 15 of order O1 (line 101) into manufacturing order 50; P2 comes from a plan order,
     * P3 from merged demand, both pushed into 51.
     */
    @BeforeEach
    void load() {
        String pushed = """
            "scheduleline": {"id": 101}, "scheduleqty": 15, "lock": true, "biztype": "C", "pusher": {"id": 9},
            "droptime": "2024-05-02 10:00:00", "pushqty": 15, "targetbillentity": {"number": "pom_mftorder"}""";
        Scenarios.load("""
            {"user": 9, "data": {
              "pom_mftorder": [{"id": 50, "billno": "MO-1"}, {"id": 51, "billno": "MO-2"}],
              "pfcs_unscheduleorder": [{"id": 1, "billno": "O1", "orderqty": 100, "schedustatus": "F", "entryentity": [
                {"appointline": {"id": 101}, "assaginedqty": 60, "unscheduledqty": 40, "locknum": 5, "pushnum": 15},
                {"appointline": {"id": 102}, "assaginedqty": 40, "unscheduledqty": 40}]}],
              "pfcs_schedulplan_s": [
                {"id": 11, "billno": "P1", "sourceorderid": 1, "datasource": "A", %1$s, "targetbillid": 50,
                 "targetbillno": "MO-1", "sourcebilltype": {"number": "pfcs_unscheduleorder"}},
                {"id": 12, "billno": "P2", "sourceorderid": 1, "datasource": "A", %1$s, "targetbillid": 51,
                 "sourcebilltype": {"number": "mrp_planorder"}},
                {"id": 13, "billno": "P3", "sourceorderid": 0, "datasource": "C", %1$s, "targetbillid": 51}]}}"""
            .formatted(pushed));
    }

    @Test
    void cancelPushDeletesTheTargetResetsThePlanAndMovesPushedBackToLocked() {
        // Only P1's target 50 goes; 51 is also the target of P2 and P3 and stays.
        assertTrue(Scenarios.runByIds("cancelpush", PLAN, new Object[] {11L}).isSuccess());
        assertNull(Scenarios.stored(TARGET, 50));
        assertNotNull(Scenarios.stored(TARGET, 51));
        DynamicObject plan = Scenarios.stored(PLAN, 11);
        assertNull(plan.get("pusher"));
        assertNull(plan.get("droptime"));
        assertNull(plan.get("targetbillentity"));
        assertNull(plan.get("targetbillno"));
        assertEquals(0L, plan.getLong("targetbillid"));
        assertEquals("0", OrderRows.qty(plan, "pushqty"));
        assertEquals("101:60/40/0/20/0 102:40/40/0/0/0", OrderRows.of(1));
    }

    @Test
    void cancelPushLeavesAPartlyLockedOrderPartlyScheduled() {
        Scenarios.runByIds("cancelpush", PLAN, new Object[] {11L});
        // 20 of 100 locked and nothing pushed: B (partly scheduled), as the order's own save derives it
        assertEquals("B", Scenarios.stored("pfcs_unscheduleorder", 1).getString("schedustatus"));
    }

    @Test
    void planOrderAndMergedDemandPlansAreRejectedOutsideTheWorkbench() {
        // P3 has sourceorderid 0 and datasource C, and P2 has a plan-order source. Both are
        // refused, with P3's message listed first.
        OperationResult result = Scenarios.runByIds("cancelpush", PLAN, new Object[] {12L, 13L});
        assertFalse(result.isSuccess());
        assertEquals(List.of("该计划由合并待排产需求生成，当前操作涉及待排产订单的动态反写，请前往排产工作台进行处理。",
            "排产计划P2的来源单据类型为”计划订单“不支持反投放。"), Scenarios.messages(result));
        assertNotNull(Scenarios.stored(TARGET, 51));
        assertEquals("15", OrderRows.qty(Scenarios.stored(PLAN, 12), "pushqty"));
        // Row 101 still holds 5 locked and 15 pushed.
        assertEquals("101:60/40/0/5/15 102:40/40/0/0/0", OrderRows.of(1));
    }
}
