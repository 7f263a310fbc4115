/*
 * Tests the submit check that no two rows of a product exchange rule name the same before and
 * after product. Each duplicate group gets its own message, naming its rows by their seq field
 * rather than their position, and any duplicate blocks the save.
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

class ProdExchangeRuleSubmitOpTest {

    private static final String ENTITY = "pfcs_prodexchangerule";

    /** Runs the operation on one bill; each row is "seq:before:after". */
    private static OperationResult run(String key, String... rows) {
        Scenarios.load("{}");
        StringBuilder entry = new StringBuilder();
        for (String row : rows) {
            // Rows carry an explicit seq, so the row numbers in a message can be told apart from
            // positions.
            String[] r = row.split(":");
            entry.append(entry.length() == 0 ? "" : ",").append("""
                {"seq": %s, "prepronum": {"id": %s}, "afterpronum": {"id": %s}}""".formatted(r[0], r[1], r[2]));
        }
        return Scenarios.run(key, ENTITY, new DynamicObject[] {
            Scenarios.bill(ENTITY, "{\"billno\": \"PE1\", \"entryentity\": [" + entry + "]}")});
    }

    @Test
    void submitRejectsTheSameProductPairTwice() {
        // 100→200 repeats in rows 1 and 3, while 200→100 is its reverse and not a duplicate.
        OperationResult result = run("submit", "1:100:200", "2:200:100", "3:100:200");
        assertFalse(result.isSuccess());
        assertEquals(List.of("换产规则分录：第1行第3行存在相同的换产产品。"), Scenarios.messages(result));
        assertTrue(Database.get().records(ENTITY).isEmpty());
    }

    @Test
    void eachDuplicateGroupGetsAMessageNamingTheRowsSeq() {
        // 9→3 sits at seq 10 and 30, and 5→6 at seq 20, 40 and 50. The 5→6 group's message comes
        // first although seq 10 is the earliest row.
        OperationResult result = run("submit", "10:9:3", "20:5:6", "30:9:3", "40:5:6", "50:5:6");
        assertEquals(List.of("换产规则分录：第20行第40行第50行存在相同的换产产品。", "换产规则分录：第10行第30行存在相同的换产产品。"),
            Scenarios.messages(result));

        result = run("submit", "1:100:200", "2:200:100", "3:100:300");
        assertTrue(result.isSuccess());
        assertEquals(1, Database.get().records(ENTITY).size());
    }
}
