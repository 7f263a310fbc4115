/*
 * Checks saving a schedule-parameter adjustment over stored plan 1, which has org 100 and weights
 * 60 and 40. The analysis weights must sum to 100. A change of org writes the new org and weights
 * onto plan 1 and keeps the old version as a new plan 2. save reloads the stored plan each time
 * and submits the adjustment under the same id.
 */
package kd.mmc.pfcs.opplugin.schedulebench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.Database;
import kd.mmc.pfcs.opplugin.Scenarios;

class ScheduleParamAdjustSaveOpTest {

    private static final String TABLE = "pfcs_prodschedulplandef";

    /** Saves stored plan 1 (org 100, weights 60 and 40) with the given org and weights. */
    private static OperationResult save(int org, int... weights) {
        Scenarios.load("""
            {"data": {"pfcs_prodschedulplandef": [
              {"id": 1, "name": "plan", "produceorg": {"id": 100}, "analysisentry": [{"proportion": 60}, {"proportion": 40}]}]}}""");
        // Each weight becomes one analysisentry row with that proportion.
        String rows = Arrays.stream(weights).mapToObj(w -> "{\"proportion\": " + w + "}").collect(Collectors.joining(","));
        return Scenarios.run("save", "pfcs_scheduleparamadjust", new DynamicObject[] {Scenarios.bill("pfcs_scheduleparamadjust",
            "{\"id\": 1, \"name\": \"plan\", \"produceorg\": {\"id\": " + org + "}, \"analysisentry\": [" + rows + "]}")});
    }

    private static List<String> stored() {
        // Builds one "id:org:weights" string per stored plan, with the weights joined by +.
        return Database.get().records(TABLE).stream().map(p -> p.getLong("id") + ":" + p.getLong("produceorg_id") + ":"
            + p.getDynamicObjectCollection("analysisentry").stream().map(r -> r.getString("proportion")).collect(Collectors.joining("+")))
            .collect(Collectors.toList());
    }

    @Test
    void changingTheOrgKeepsACopyOfTheStoredPlan() {
        assertTrue(save(200, 70, 30).isSuccess());
        // Plan 1 now holds org 200 with 70+30; plan 2 is the copy with org 100 and 60+40.
        assertEquals(List.of("1:200:70+30", "2:100:60+40"), stored());
        assertEquals("plan", Scenarios.stored(TABLE, 2).getString("name"));
    }

    @Test
    void weightsMustTotal100AndTheSameOrgKeepsNoCopy() {
        // 70 + 20 = 90 is short and 70 + 40 = 110 is over; both fail and no copy is made.
        for (int[] weights : new int[][] {{70, 20}, {70, 40}}) {
            OperationResult result = save(200, weights);
            assertFalse(result.isSuccess());
            assertEquals(List.of("分析参数的所有分析指标的权重设置之和需为100%"), Scenarios.messages(result));
            assertEquals(List.of("1:100:60+40"), stored());
        }
        // With org 100 unchanged and 50 + 25 + 25 = 100, plan 1 is updated in place and no plan 2
        // appears.
        assertTrue(save(100, 50, 25, 25).isSuccess());
        assertEquals(List.of("1:100:50+25+25"), stored());
    }
}
