/*
 * Tests the duplicate check that save and submit run on an exchange-resource bill, whose rows are
 * before and after resource id pairs. Every case empties the database first, so a rejected bill
 * leaves no record, and duplicates come back as bracketed row-number groups in one message.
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

class ExChangeResourceSaveAndSubmitOpTest {

    private static final String ENTITY = "pfcs_exchangeresource";

    /** Runs the operation on one bill whose rows are before/after resource id pairs. */
    private static OperationResult run(String key, long... pairs) {
        Scenarios.load("{}");
        StringBuilder sb = new StringBuilder();
        // pairs is read two at a time, so an odd count fails on the missing after id; the i == 0
        // test keeps a comma off the front.
        for (int i = 0; i < pairs.length; i += 2) {
            sb.append(i == 0 ? "" : ",").append("""
                {"beforeresource": {"id": %d}, "afterresource": {"id": %d}}""".formatted(pairs[i], pairs[i + 1]));
        }
        return Scenarios.run(key, ENTITY, new DynamicObject[] {
            Scenarios.bill(ENTITY, "{\"billno\": \"ER1\", \"entryentity\": [" + sb + "]}")});
    }

    @Test
    void saveRejectsRowsWithTheSameBeforeAndAfterResource() {
        // Rows 1 and 3 both pair 5 with 7; row 2's reversed pair, 7 with 5, is not counted as a
        // duplicate.
        OperationResult result = run("save", 5, 7, 7, 5, 5, 7);
        assertFalse(result.isSuccess());
        assertEquals(List.of("{[1, 3]}行存在切换前后资源组合重复。"), Scenarios.messages(result));
        assertTrue(Database.get().records(ENTITY).isEmpty());
    }

    @Test
    void reversedPairsPassAndEveryDuplicateGroupIsListedInRowOrder() {
        OperationResult result = run("submit", 5, 7, 7, 5, 6, 7);
        assertTrue(result.isSuccess());
        assertTrue(Scenarios.messages(result).isEmpty());
        assertEquals(1, Database.get().records(ENTITY).size());

        // 5→7 in rows 1 and 4 and 6→6 in rows 2 and 3 give two groups, listed by their first row:
        // [1, 4] before [2, 3].
        result = run("submit", 5, 7, 6, 6, 6, 6, 5, 7);
        assertFalse(result.isSuccess());
        assertEquals(List.of("{[1, 4],[2, 3]}行存在切换前后资源组合重复。"), Scenarios.messages(result));
    }
}
