package kd.mmc.pfcs.opplugin.prolineschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.mmc.pfcs.opplugin.Scenarios;

class WorkBenchSchedulePlanSaveOpTest {

    private static final String PLAN = "pfcs_schedulplan_s";

    private static final String ORDER = "pfcs_unscheduleorder";

    /** Source order O1 (30) and, if asked, non-source order O2 (10) of merge key 5_3_2, all on line 101. */
    private static void load(boolean nonSourceOrder) {
        // A rate of 3/2 turns unit 2 into unit 1, and unit 1's precision of 0 keeps base
        // quantities whole.
        Scenarios.load("""
            {"parameters": {"scheduledatevalidatetype": "A"}, "data": {
              "mpdm_workcentre": [{"id": 101}],
              "bd_material": [{"id": 5, "baseunit": {"id": 1}}],
              "bd_measureunits": [{"id": 1, "precision": 0}],
              "bd_measureunitconv": [{"id": 1, "fromunit": {"id": 2}, "tounit": {"id": 1}, "numerator": 3, "denominator": 2}],
              "pfcs_unscheduleorder": [
                {"id": 1, "billno": "O1", "datasource": "A", "mergekey": "5_3_2", "orderqty": 30,
                 "entryentity": [{"appointline": {"id": 101}, "assaginedqty": 30, "unscheduledqty": 30}]}%s]}}"""
            .formatted(nonSourceOrder ? """
                ,{"id": 2, "billno": "O2", "datasource": "B", "mergekey": "5_3_2", "orderqty": 10,
                 "entryentity": [{"appointline": {"id": 101}, "assaginedqty": 10, "unscheduledqty": 10}]}""" : ""));
    }

    /** A merged-demand plan of 50 (unit 2) on line 101 without a merge key, saved from the workbench with a plan parameter. */
    private static OperationResult saveMergedPlan() {
        return Scenarios.run("save", PLAN, new DynamicObject[] {Scenarios.bill(PLAN, """
            {"billno": "P1", "datasource": "C", "sourceorderid": 0, "scheduleline": {"id": 101}, "scheduleqty": 50,
             "materiel": {"id": 5}, "productorg": {"id": 3}, "unit": {"id": 2}}""")}, "fromWorkBench", "true", "paramId", "7");
    }

    @Test
    void aMergedPlanGetsItsKeyAndBaseQuantityAndItsSurplusGrowsTheLastNonSourceOrder() {
        load(true);
        assertTrue(saveMergedPlan().isSuccess());
        DynamicObject plan = Scenarios.stored(PLAN, 1);
        // The key 5_3_2 lines up with materiel 5, productorg 3 and unit 2.
        assertEquals("5_3_2", plan.getString("mergekey"));
        // 50 × 3/2 = 75, expressed in the material's base unit 1.
        assertEquals("75", OrderRows.qty(plan, "schedulebaseqty"));
        assertEquals(1L, plan.getLong("baseunit.id"));
        // Source order O1 takes its 30 unscheduled first.
        assertEquals("101:30/0/30/0/0", OrderRows.of(1));
        // O2 takes its own 10 unscheduled, and the surplus of 50 - 30 - 10 = 10 raises its order
        // quantity from 10 to 20.
        assertEquals("20", OrderRows.qty(Scenarios.stored(ORDER, 2), "orderqty"));
        assertEquals("101:20/0/20/0/0", OrderRows.of(2));
    }

    @Test
    void withoutANonSourceOrderTheSurplusGoesOnANewOne() {
        load(false);
        assertTrue(saveMergedPlan().isSuccess());
        // O1 takes 30 again, leaving a surplus of 50 - 30 = 20.
        assertEquals("101:30/0/30/0/0", OrderRows.of(1));
        DynamicObject order = Scenarios.stored(ORDER, 2);
        // The new order is id 2, with datasource B, the plan's merge key, the 20 surplus as its
        // order quantity, and status C.
        assertEquals(List.of("B", "5_3_2", "20", "C"), List.of(order.getString("datasource"),
            order.getString("mergekey"), OrderRows.qty(order, "orderqty"), order.getString("schedustatus")));
        assertEquals("101:20/0/20/0/0", OrderRows.of(2));
    }

    @Test
    void aSourcePlanTakesTheFreeQuantityOfItsOrderButNoMore() {
        Scenarios.load("""
            {"parameters": {"scheduledatevalidatetype": "A"}, "data": {
              "pfcs_unscheduleorder": [{"id": 1, "billno": "O1", "orderqty": 100, "entryentity": [
                {"appointline": {"id": 101}, "assaginedqty": 60, "unscheduledqty": 50, "scheduledunlockqty": 10},
                {"assaginedqty": 40, "unscheduledqty": 40}]}],
              "pfcs_schedulplan_s": [{"id": 11, "billno": "P1", "sourceorderid": 1, "scheduleline": {"id": 101}, "scheduleqty": 10}]}}""");
        String plan = """
            {"id": 11, "billno": "P1", "sourceorderid": 1, "scheduleline": {"id": 101}, "scheduleqty": %d}""";
        // +65: the line's 50 unscheduled, then 15 of the 40 unassigned
        assertTrue(Scenarios.run("save", PLAN, new DynamicObject[] {Scenarios.bill(PLAN, plan.formatted(75))},
            "fromWorkBench", "true").isSuccess());
        // The line row is now 60 + 15 = 75 assigned and all of it scheduled; the line-less row
        // drops to 25 and is shown under "-".
        assertEquals("101:75/0/75/0/0 -:25/25/0/0/0", OrderRows.of(1));

        OperationResult result = Scenarios.run("save", PLAN,
            new DynamicObject[] {Scenarios.bill(PLAN, plan.formatted(101))}, "fromWorkBench", "true");
        assertFalse(result.isSuccess());
        assertEquals(List.of("排产计划:P1 反写待排产订单失败，待排产订单可反写数量不足。"), Scenarios.messages(result));
        // The failed save keeps both rows and the stored 75.
        assertEquals("101:75/0/75/0/0 -:25/25/0/0/0", OrderRows.of(1));
        assertEquals("75", OrderRows.qty(Scenarios.stored(PLAN, 11), "scheduleqty"));
    }
}
