/*
 * Checks how saving a production schedule plan definition treats the plans whose parentplan is
 * that plan. When the saved plan has no user, those plans are marked stale; when it has a user,
 * they are left alone. saveAndListStale reloads five plans with user 9 current and returns the
 * stale ids.
 */
package kd.mmc.pfcs.opplugin.proplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.Database;
import kd.mmc.pfcs.opplugin.Scenarios;

class ProdSchedulPlanDefSaveOpPluginTest {

    private static final String ENTITY = "pfcs_prodschedulplandef";

    /** Saves the stored plan of that id; gives the ids of the plans then stale. */
    private static List<Long> saveAndListStale(long id) {
        Scenarios.load("""
            {"user": 9, "data": {"pfcs_prodschedulplandef": [
              {"id": 1, "name": "public"},
              {"id": 2, "name": "mine", "user": {"id": 9}, "parentplan": {"id": 1}, "isstale": false},
              {"id": 3, "name": "his", "user": {"id": 8}, "parentplan": {"id": 1}},
              {"id": 4, "name": "private", "user": {"id": 9}},
              {"id": 5, "name": "child of private", "user": {"id": 8}, "parentplan": {"id": 4}, "isstale": false}]}}""");
        OperationResult result = Scenarios.runByIds("save", ENTITY, new Object[] {id});
        assertTrue(result.isSuccess());
        // Ids come in the order the database returns records, and the List.of comparisons rely on
        // that order.
        return Database.get().records(ENTITY).stream().filter(p -> p.getBoolean("isstale"))
            .map(p -> p.getLong("id")).collect(Collectors.toList());
    }

    @Test
    void savingAPublicPlanMarksItsDerivedPlansStale() {
        // Plans 2 and 3 both point at plan 1, and both end up stale whoever their user is.
        assertEquals(List.of(2L, 3L), saveAndListStale(1));
        // Plan 2 keeps its own name after being marked.
        assertEquals("mine", Scenarios.stored(ENTITY, 2).getString("name"));
    }

    @Test
    void savingAPlanWithAUserLeavesItsDerivedPlans() {
        // Plan 5 stays not stale even though its parent is plan 4.
        assertEquals(List.of(), saveAndListStale(4));
    }
}
