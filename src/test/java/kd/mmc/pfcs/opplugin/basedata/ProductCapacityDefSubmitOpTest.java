/*
 * Tests the submit check that all rows of one shared-line group agree on organization, line count,
 * shift, day hours, calendar and effective date. Organization and shift are fixed here, and a row
 * with an empty group joins none. A failing group's message lists its first row and then each row
 * that differs from it, joined by a full-width comma.
 */
package kd.mmc.pfcs.opplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.Database;
import kd.mmc.pfcs.opplugin.Scenarios;

class ProductCapacityDefSubmitOpTest {

    private static final String ENTITY = "pfcs_productcapacitydef";

    private static final String ERROR = "共线组“%s”的第%s行不满足要求：生产组织、产线数量、班制、日工时、生产日历、生效日期、失效日期均相同。";

    /** Submits one bill; each row is "group:line count:day hours:calendar:effective date" (date may be empty). */
    private static OperationResult submit(String... rows) {
        Scenarios.load("{}");
        StringBuilder entry = new StringBuilder();
        for (String row : rows) {
            // The -1 limit keeps a trailing empty date, so r[4] always exists and an empty value
            // omits the field.
            String[] r = row.split(":", -1);
            entry.append(entry.length() == 0 ? "" : ",").append("""
                {"sharedlinecell": "%s", "productionorg": {"id": 1}, "lineqty": %s, "shiftwork": {"id": 3},
                 "dayhours": %s, "calendar": {"id": %s}%s}""".formatted(r[0], r[1], r[2], r[3],
                r[4].isEmpty() ? "" : ", \"effectivedate\": \"" + r[4] + "\""));
        }
        return Scenarios.run("submit", ENTITY, new DynamicObject[] {
            Scenarios.bill(ENTITY, "{\"billno\": \"CD1\", \"entryentity\": [" + entry + "]}")});
    }

    @Test
    void submitListsTheReferenceRowWithTheDifferingRows() {
        // 8.0 and 8.00 compare equal, so only row 3, on calendar 5, differs from row 1.
        OperationResult result = submit("G:2:8.0:4:2024-01-01", "G:2:8.00:4:2024-01-01", "G:2:8.0:5:2024-01-01");
        assertFalse(result.isSuccess());
        assertEquals(List.of(ERROR.formatted("G", "1，3")), Scenarios.messages(result));
        assertTrue(Database.get().records(ENTITY).isEmpty());
    }

    @Test
    void equalRowsAndRowsWithoutAGroupPass() {
        OperationResult result = submit("H:3:8.0:4:", "H:3:8.00:4:", ":1:2:9:2024-01-01", "G:2:8:4:2024-01-01", ":5:7:8:");
        assertTrue(result.isSuccess());
        assertEquals(1, Database.get().records(ENTITY).size());

        // Against row 1 of H, rows 3 and 5 differ in line count and date. Against row 2 of G, row
        // 4 differs in date. G's message comes before H's.
        result = submit("H:3:8:4:", "G:2:8:4:", "H:4:8:4:", "G:2:8:4:2024-01-02", "H:3:8:4:2024-01-01");
        assertEquals(List.of(ERROR.formatted("G", "2，4"), ERROR.formatted("H", "1，3，5")), Scenarios.messages(result));
    }
}
