/*
 * Checks what saving a pending order derives from its entry rows: the schedule status letter, the
 * order's unscheduled quantity, and the rule that assigned quantities may not total more than the
 * order quantity. save resets to empty data and saves one new order of 100, stored as id 1 for
 * assertDerived to read. Bill numbers only label the cases; FULL deriving status A shows the
 * status does not come from them.
 */
package kd.mmc.pfcs.opplugin.prolineschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.mmc.pfcs.opplugin.Scenarios;

class UnScheduleOrderSaveOpTest {

    private static final String ENTITY = "pfcs_unscheduleorder";

    /** Saves one order of 100 with the given entry rows. */
    private static OperationResult save(String billno, String rows) {
        Scenarios.load("{}");
        return Scenarios.run("save", ENTITY, new DynamicObject[] {Scenarios.bill(ENTITY,
            "{\"billno\": \"" + billno + "\", \"orderqty\": 100, \"entryentity\": [" + rows + "]}")});
    }

    private static void assertDerived(String status, int unscheduled) {
        DynamicObject order = Scenarios.stored(ENTITY, 1);
        assertEquals(status, order.getString("schedustatus"));
        // compareTo is used rather than equals, so a scale difference such as 70 against 70.00
        // does not matter.
        assertEquals(0, BigDecimal.valueOf(unscheduled).compareTo(order.getBigDecimal("orderunscheduledqty")));
    }

    @Test
    void saveDerivesStatusAndUnscheduledQuantityFromTheLineRows() {
        assertTrue(save("B", """
            {"appointline": {"id": 1}, "assaginedqty": 50, "unscheduledqty": 20, "locknum": 30},
            {"assaginedqty": 50, "unscheduledqty": 50, "scheduledunlockqty": 70}""").isSuccess());
        assertDerived("B", 70);
    }

    @Test
    void pushedQuantityComesBeforeScheduledQuantity() {
        save("G", """
            {"appointline": {"id": 1}, "assaginedqty": 100, "pushnum": 100}""");
        // Everything assigned was pushed, so the status is G and nothing is unscheduled.
        assertDerived("G", 0);
        save("F", """
            {"appointline": {"id": 1}, "assaginedqty": 80, "unscheduledqty": 20, "pushnum": 20, "locknum": 60}""");
        // The 20 pushed outranks the 60 locked, giving F; 40 = 20 unscheduled + 20 not assigned.
        assertDerived("F", 40);
        save("C", """
            {"appointline": {"id": 1}, "assaginedqty": 100, "scheduledunlockqty": 30}, {"appointline": {"id": 2}, "locknum": 70}""");
        assertDerived("C", 0);
        save("A", """
            {"appointline": {"id": 1}, "assaginedqty": 40, "unscheduledqty": 40}, {"locknum": 100, "pushnum": 100}""");
        // The line-less row's locked and pushed 100 leave the status at A; 100 = 40 unscheduled +
        // 60 not assigned.
        assertDerived("A", 100);
    }

    @Test
    void anAssignedTotalAboveTheOrderQuantityIsRejected() {
        OperationResult result = save("OVER", """
            {"appointline": {"id": 1}, "assaginedqty": 60, "unscheduledqty": 60}, {"assaginedqty": 40.5}""");
        // 60 + 40.5 = 100.5 exceeds 100, so nothing is stored.
        assertFalse(result.isSuccess());
        assertEquals(List.of("单据编码：OVER，分配数量总和不能大于订单数量。"), Scenarios.messages(result));
        assertNull(Scenarios.stored(ENTITY, 1));

        assertTrue(save("FULL", """
            {"appointline": {"id": 1}, "assaginedqty": 60, "unscheduledqty": 60}, {"assaginedqty": 40}""").isSuccess());
        // Exactly 100 assigned is allowed.
        assertDerived("A", 100);
    }
}
