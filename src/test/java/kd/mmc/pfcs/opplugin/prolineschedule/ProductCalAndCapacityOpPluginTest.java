/*
 * Tests that saving a product calendar and capacity record deletes the other stored records with
 * the same bill number and creator. The loaded records are 1 and 3 (X by creator 9), 2 (X by
 * creator 8) and 4 (Y by creator 9); new records get ids from 5 on.
 */
package kd.mmc.pfcs.opplugin.prolineschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.Database;
import kd.mmc.pfcs.opplugin.Scenarios;

class ProductCalAndCapacityOpPluginTest {

    private static final String ENTITY = "pfcs_prodctcalandcapacity";

    private static OperationResult save(String... bills) {
        Scenarios.load("""
            {"user": 9, "data": {"pfcs_prodctcalandcapacity": [
              {"id": 1, "billno": "X", "creator": {"id": 9}},
              {"id": 2, "billno": "X", "creator": {"id": 8}},
              {"id": 3, "billno": "X", "creator": {"id": 9}},
              {"id": 4, "billno": "Y", "creator": {"id": 9}}]}}""");
        return Scenarios.run("save", ENTITY, Arrays.stream(bills).map(bill -> Scenarios.bill(ENTITY, bill)).toArray(DynamicObject[]::new));
    }

    private static List<Long> storedIds() {
        return Database.get().records(ENTITY).stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    @Test
    void saveDeletesTheOtherRecordsOfTheSameNumberAndCreator() {
        OperationResult result = save("""
            {"billno": "X", "creator": {"id": 9}, "prolinenum": {"id": 50}, "date": "2024-03-01"}""");
        assertTrue(result.isSuccess());
        // Records 1 and 3 share number X and creator 9 with the new record 5 and are deleted; 2
        // has another creator and 4 another number.
        assertEquals(List.of(2L, 4L, 5L), storedIds());
        assertEquals(50L, Scenarios.stored(ENTITY, 5).getLong("prolinenum_id"));
    }

    @Test
    void eachRecordOfABatchDeletesOnlyItsOwnCreatorsDuplicates() {
        assertTrue(save("""
            {"billno": "X", "creator": {"id": 9}}""", """
            {"billno": "Y", "creator": {"id": 8}}""").isSuccess());
        // Y by creator 8 matches no stored record, so only 1 and 3 go, and records 5 and 6 are
        // added.
        assertEquals(List.of(2L, 4L, 5L, 6L), storedIds());
    }

    @Test
    void theSavedRecordItselfIsKept() {
        assertTrue(save("""
            {"id": 3, "billno": "X", "creator": {"id": 9}, "prolinenum": {"id": 51}}""").isSuccess());
        // Saving record 3 itself removes only record 1; record 3 keeps its id and takes the new
        // line.
        assertEquals(List.of(2L, 3L, 4L), storedIds());
        assertEquals(51L, Scenarios.stored(ENTITY, 3).getLong("prolinenum_id"));
    }
}
