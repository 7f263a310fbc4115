/*
 * Exercises saving schedule plans with write-back to their pending order. A raise moves the
 * difference on the plan's line from unscheduled to scheduled-unlocked, and a line change gives
 * the old quantity back. A raise beyond what the order can take fails the whole save and undoes
 * the other plans' decreases too. It also covers the three modes of scheduledatevalidatetype for a
 * past date and the base quantity derived by unit conversion; load seeds O1 with P1 and P2, plan
 * builds an edited bill over a stored id, and storedQty reads a saved quantity back.
 */
package kd.mmc.pfcs.opplugin.prolineschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.mmc.pfcs.business.helper.prolineschedule.PlanWriteBackOrderContext;
import kd.mmc.pfcs.opplugin.Scenarios;

class SchedulePlanSaveOpTest {

    private static final String PLAN = "pfcs_schedulplan_s";

    private static final String ROWS = "101:50/40/10/0/0 102:50/30/20/0/0";

    /** Order O1 of 100 on lines 101 and 102 with plan P1 (10 on 101) and P2 (20 on 102). */
    private static void load(String dateMode) {
        // dateMode fills scheduledatevalidatetype; A, B and C are the modes the date test walks
        // through.
        Scenarios.load("""
            {"parameters": {"scheduledatevalidatetype": "%s"}, "data": {
              "mpdm_workcentre": [{"id": 101}, {"id": 102}],
              "pfcs_unscheduleorder": [{"id": 1, "billno": "O1", "orderqty": 100, "entryentity": [
                {"appointline": {"id": 101}, "assaginedqty": 50, "unscheduledqty": 40, "scheduledunlockqty": 10},
                {"appointline": {"id": 102}, "assaginedqty": 50, "unscheduledqty": 30, "scheduledunlockqty": 20}]}],
              "pfcs_schedulplan_s": [
                {"id": 11, "billno": "P1", "sourceorderid": 1, "scheduleline": {"id": 101}, "scheduleqty": 10},
                {"id": 12, "billno": "P2", "sourceorderid": 1, "scheduleline": {"id": 102}, "scheduleqty": 20}]}}"""
            .formatted(dateMode));
    }

    private static DynamicObject plan(int no, int line, int qty, String more) {
        // Id 10 + no makes plan(1, ...) edit stored P1 (id 11) and plan(2, ...) edit P2 (id 12).
        // The text in more is pasted straight after datasource, so it must open with a comma.
        return Scenarios.bill(PLAN, """
            {"id": %d, "billno": "P%d", "sourceorderid": 1, "scheduleline": {"id": %d}, "scheduleqty": %d, "datasource": "A"%s}"""
            .formatted(10 + no, no, line, qty, more));
    }

    private static OperationResult save(DynamicObject... plans) {
        return Scenarios.run("save", PLAN, plans);
    }

    private static String storedQty(long planId) {
        return OrderRows.qty(Scenarios.stored(PLAN, planId), "scheduleqty");
    }

    @Test
    void aRaiseMovesTheDifferenceFromUnscheduledToScheduledOnTheOrderLine() {
        load("A");
        assertTrue(save(plan(1, 101, 15, "")).isSuccess());
        assertEquals("101:50/35/15/0/0 102:50/30/20/0/0", OrderRows.of(1));
        assertEquals("15", storedQty(11));
    }

    @Test
    void aLineChangeGivesTheOldQuantityBackAndTheNewLineTakesTheNetOfItsPlans() {
        load("A");
        // P1 moves from 101 to 102 (10 -> 12), P2 on 102 goes 20 -> 28: 101 gives back 10, 102 takes 20
        assertTrue(save(plan(1, 102, 12, ""), plan(2, 102, 28, "")).isSuccess());
        assertEquals("101:50/50/0/0/0 102:50/10/40/0/0", OrderRows.of(1));
    }

    @Test
    void aRaiseBeyondWhatTheOrderCanTakeFailsAndUndoesTheDecreasesToo() {
        load("A");
        // Captures the java.util.logging output of the logger named after
        // PlanWriteBackOrderContext.
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        Logger logger = Logger.getLogger(PlanWriteBackOrderContext.class.getName());
        Handler handler = new StreamHandler(logged, new SimpleFormatter());
        logger.addHandler(handler);
        // 101 can take 40 more (100 ordered - 100 assigned + 40 unscheduled), P1 asks for 41
        OperationResult result = Scenarios.run("save", PLAN, new DynamicObject[] {plan(1, 101, 51, ""), plan(2, 102, 5, "")},
            "paramId", "7");
        // StreamHandler buffers, so it is flushed before reading; removing the handler keeps later
        // tests from writing into this stream.
        handler.flush();
        logger.removeHandler(handler);
        assertFalse(result.isSuccess());
        assertEquals(List.of("排产计划:P1 反写待排产订单失败，待排产订单可反写数量不足。"), Scenarios.messages(result));
        // The failure is logged at SEVERE together with the paramId passed as an operation option.
        assertTrue(logged.toString().contains("SEVERE: paramId:7 "));
        // P2's drop from 20 to 5 is undone as well as P1's raise.
        assertEquals(ROWS, OrderRows.of(1));
        assertEquals("10", storedQty(11));
        assertEquals("20", storedQty(12));
    }

    @Test
    void aPastScheduleDateIsAllowedRejectedOrOnlyReportedByTheDateMode() {
        load("A");
        // Mode A: a past date saves with no message at all.
        OperationResult result = save(plan(1, 101, 10, ", \"scheduledate\": \"2020-01-01\""));
        assertTrue(result.isSuccess());
        assertTrue(result.getMessages().isEmpty());

        // Mode C: the same past date is an error, and because load reset the data, P1 and the rows
        // stay as loaded.
        load("C");
        result = save(plan(1, 101, 15, ", \"scheduledate\": \"2020-01-01\""));
        assertFalse(result.isSuccess());
        assertEquals(List.of("排产日期需要晚于或等于当前时间。"), Scenarios.messages(result));
        assertEquals("10", storedQty(11));
        assertEquals(ROWS, OrderRows.of(1));

        // Mode B: the save goes through and the date is reported only at Info level.
        load("B");
        result = save(plan(1, 101, 15, ", \"scheduledate\": \"2020-01-01\""));
        assertTrue(result.isSuccess());
        assertEquals(ErrorLevel.Info, result.getMessages().get(0).getLevel());
        assertEquals("15", storedQty(11));
    }

    @Test
    void aPlanInAnotherUnitGetsItsBaseQuantityRoundedToTheBaseUnitPrecision() {
        // Unit 2 converts to unit 1 by a general rate of 1/2 and by a material-5 rate of 1/3; unit
        // 1 has precision 2.
        Scenarios.load("""
            {"data": {
              "bd_measureunits": [{"id": 1, "precision": 2}, {"id": 2, "precision": 0}],
              "bd_measureunitconv": [
                {"id": 1, "fromunit": {"id": 2}, "tounit": {"id": 1}, "numerator": 1, "denominator": 2},
                {"id": 2, "material": {"id": 5}, "fromunit": {"id": 2}, "tounit": {"id": 1}, "numerator": 1, "denominator": 3}]}}""");
        // no base unit on the plan: the material's is used, and the material's own rate wins
        assertTrue(save(Scenarios.bill(PLAN, """
            {"billno": "P9", "datasource": "B", "scheduleqty": 10, "unit": {"id": 2},
             "materiel": {"id": 5, "baseunit": {"id": 1}}}""")).isSuccess());
        // The new bill had no id and is stored as id 1.
        DynamicObject stored = Scenarios.stored(PLAN, 1);
        // 10 × 1/3 = 3.333… rounded to two places gives 3.33; the general rate would have given 5.
        assertEquals("3.33", stored.getBigDecimal("schedulebaseqty").toPlainString());
        assertEquals(1L, stored.getLong("baseunit.id"));
    }
}
