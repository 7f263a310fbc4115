/*
 * Tests the checks on a production-line rule. Its product rows form groups by product type,
 * product, kit resource and production unit, and within a group the effective periods must not
 * overlap and at most one row may leave the period empty; here only the product id varies. Audit
 * and enable instead compare each bill with stored audited, enabled rules of the same organization
 * and line.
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

class ProLineRuleDefSubmitOpTest {

    private static final String ENTITY = "pfcs_prolineruledef";

    private static final String OVERLAP = "保存失败：产品排产信息第%s行与第%s行的生效期间存在重叠，相同“产品类型+产品编码+配套资源+生产单位”的生效期间不能重叠。";

    /** Runs the operation on one bill; each period is "from|to" with either side empty, product 1 unless prefixed "9:". */
    private static OperationResult run(String key, String... periods) {
        Scenarios.load("{}");
        StringBuilder rows = new StringBuilder();
        for (String period : periods) {
            // A period without a product prefix gets "1:", and the -1 limit keeps empty sides, so
            // "9:|2024-01-31" splits into 9, an empty start and 2024-01-31; an empty side leaves
            // that date field out.
            String[] p = (period.contains(":") ? period : "1:" + period).split("[:|]", -1);
            rows.append(rows.length() == 0 ? "" : ",").append("""
                {"protype": "A", "pronum": {"id": %s}, "kitresource": {"id": 2}, "baseunit": {"id": 3}%s%s}"""
                .formatted(p[0], p[1].isEmpty() ? "" : ", \"effectperiod_startdate\": \"" + p[1] + "\"",
                    p[2].isEmpty() ? "" : ", \"effectperiod_enddate\": \"" + p[2] + "\""));
        }
        return Scenarios.run(key, ENTITY, new DynamicObject[] {
            Scenarios.bill(ENTITY, "{\"billno\": \"PL1\", \"m_entryentity\": [" + rows + "]}")});
    }

    @Test
    void submitRejectsPeriodsSharingTheBoundaryDay() {
        // Row 1 starts on 2024-01-10, the day row 2 ends, and that shared day already counts as
        // overlap.
        OperationResult result = run("submit", "2024-01-10|2024-01-20", "2024-01-01|2024-01-10");
        assertFalse(result.isSuccess());
        assertEquals(List.of(OVERLAP.formatted(1, 2)), Scenarios.messages(result));
        assertTrue(Database.get().records(ENTITY).isEmpty());
    }

    @Test
    void overlapsAreReportedOncePerGroupAndOnlyOneOpenEndedRowIsAllowed() {
        // All three product 1 rows overlap each other, yet only rows 1 and 2 are reported. Product
        // 9's open start to 01-31 and its 01-31 onward share that day and give rows 4 and 5.
        OperationResult result = run("save", "2024-01-01|2024-01-10", "2024-01-05|2024-01-15", "2024-01-08|",
            "9:|2024-01-31", "9:2024-01-31|");
        assertEquals(List.of(OVERLAP.formatted(1, 2), OVERLAP.formatted(4, 5)), Scenarios.messages(result));

        // Rows 1 and 3 both leave the whole period empty in one group; the dated row between them
        // takes no part.
        result = run("save", "|", "2024-01-01|2024-01-09", "|");
        assertFalse(result.isSuccess());
        assertEquals(List.of("保存失败：产品排产信息第1、3行存在相同“产品类型+产品编码+配套资源+生产单位”且生效期间为空的重复分录，相同组合最多只允许一行空生效期间。"),
            Scenarios.messages(result));

        // Passes: 01-09 and 01-10 are adjacent days, an open end may follow them, and each product
        // has only one fully empty row.
        result = run("submit", "2024-01-01|2024-01-09", "2024-01-10|", "|", "9:|");
        assertTrue(result.isSuccess());
        assertEquals(1, Database.get().records(ENTITY).size());
    }

    @Test
    void auditAndEnableRejectAnAuditedEnabledRuleOfTheSameOrgAndLine() {
        Scenarios.load("""
            {"data": {"pfcs_prolineruledef": [
              {"id": 1, "createorg": {"id": 10, "number": "O1"}, "prolinenum": {"id": 20, "number": "L1"}, "status": "C", "enable": "1"},
              {"id": 2, "createorg": {"id": 10, "number": "O1"}, "prolinenum": {"id": 21, "number": "L2"}, "status": "C", "enable": "0"},
              {"id": 3, "createorg": {"id": 11, "number": "O2"}, "prolinenum": {"id": 20, "number": "L1"}, "status": "B", "enable": "1"},
              {"id": 4, "billno": "N1", "createorg": {"id": 10, "number": "O1"}, "prolinenum": {"id": 20, "number": "L1"}, "status": "B"},
              {"id": 5, "billno": "N2", "createorg": {"id": 10, "number": "O1"}, "prolinenum": {"id": 21, "number": "L2"}, "status": "B"},
              {"id": 6, "billno": "N3", "createorg": {"id": 11, "number": "O2"}, "prolinenum": {"id": 20, "number": "L1"}, "status": "B"}]}}""");
        // Both operations run in turn on the same loaded data. Bill 4 clashes with rule 1, which
        // is audited and enabled for O1 and L1. Rule 2, which bill 5 matches, is disabled, and
        // rule 3, which bill 6 matches, is not audited. The operation therefore succeeds for 5 and
        // 6 and reports bill 4 by its number.
        for (String key : new String[] {"audit", "enable"}) {
            OperationResult result = Scenarios.runByIds(key, ENTITY, new Object[] {4L, 5L, 6L});
            assertTrue(result.isSuccess());
            assertEquals(List.of("操作失败：生产组织（编码：O1）的生产线（编码：L1）存在已审核且可用状态的数据。"), Scenarios.messages(result));
            assertEquals("N1", result.getMessages().get(0).getBillNo());
            assertEquals(List.of(5L, 6L), result.getSuccessPkIds());
        }
    }
}
