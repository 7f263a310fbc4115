/*
 * Renders a pending-schedule order's stored rows as one line of text, rows separated by spaces, so
 * tests can compare all of an order's quantities at once.
 */
package kd.mmc.pfcs.opplugin.prolineschedule;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.pfcs.opplugin.Scenarios;

/**
 * The stored rows of a pending-schedule order as text, a row as
 * line:assigned/unscheduled/scheduled-unlocked/locked/pushed (line "-" when the row has none).
 */
final class OrderRows {

    private OrderRows() {
    }

    static String of(long orderId) {
        return Scenarios.stored("pfcs_unscheduleorder", orderId).getDynamicObjectCollection("entryentity").stream()
            .map(row -> line(row) + ":" + String.join("/", qty(row, "assaginedqty"), qty(row, "unscheduledqty"),
                qty(row, "scheduledunlockqty"), qty(row, "locknum"), qty(row, "pushnum")))
            .collect(Collectors.joining(" "));
    }

    static String qty(DynamicObject dataEntity, String field) {
        // Trailing zeros are stripped and plain notation is used, so 15.00 reads "15" and zero
        // reads "0".
        return dataEntity.getBigDecimal(field).stripTrailingZeros().toPlainString();
    }

    private static String line(DynamicObject row) {
        // A row without an appointed line has id 0 and shows as "-".
        long lineId = row.getLong("appointline.id");
        return lineId == 0L ? "-" : String.valueOf(lineId);
    }
}
