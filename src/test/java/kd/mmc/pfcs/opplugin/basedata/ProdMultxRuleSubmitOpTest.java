/*
 * Tests the submit check on a product mutual-exclusion rule: a product may appear only once within
 * a group, and each group needs at least two rows. A product counts as the same only under the
 * same product type, and one product may sit in several groups.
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

class ProdMultxRuleSubmitOpTest {

    private static final String ENTITY = "pfcs_prodmultxrule";

    /** Submits one bill; each row is "group:product type:product". */
    private static OperationResult submit(String... rows) {
        Scenarios.load("{}");
        StringBuilder entry = new StringBuilder();
        for (String row : rows) {
            String[] r = row.split(":");
            entry.append(entry.length() == 0 ? "" : ",").append("""
                {"objtype": "%s", "objprotype": "%s", "objpronum": {"id": %s}}""".formatted(r[0], r[1], r[2]));
        }
        return Scenarios.run("submit", ENTITY, new DynamicObject[] {
            Scenarios.bill(ENTITY, "{\"billno\": \"MX1\", \"entryentity\": [" + entry + "]}")});
    }

    @Test
    void submitRejectsADuplicateProductAndAGroupOfOne() {
        // Group A repeats product 1 and group B has a single row, so both messages come, A's
        // first.
        OperationResult result = submit("A:P:1", "A:P:1", "B:P:2");
        assertFalse(result.isSuccess());
        assertEquals(List.of("互斥分组\"A\"中存在相同的产品。", "互斥分组\"B\"中至少需要存在两条数据。"), Scenarios.messages(result));
        assertTrue(Database.get().records(ENTITY).isEmpty());
    }

    @Test
    void everyRepeatIsReportedAndTheSameProductUnderAnotherTypePasses() {
        // Three equal rows give two messages, one for each repeat after the first.
        assertEquals(List.of("互斥分组\"A\"中存在相同的产品。", "互斥分组\"A\"中存在相同的产品。"),
            Scenarios.messages(submit("A:P:1", "A:P:1", "A:P:1")));

        // Product 1 under types P and Q passes in group A, and product 1 again in group B is no
        // repeat.
        OperationResult result = submit("A:P:1", "A:Q:1", "B:P:1", "B:P:2");
        assertTrue(result.isSuccess());
        assertTrue(Scenarios.messages(result).isEmpty());
        assertEquals(1, Database.get().records(ENTITY).size());
    }
}
