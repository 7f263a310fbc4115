/*
 * Tests converting schedule plan 1 into a manufacturing order row. The material comes from a
 * manufacturing info of the plan's material. The preparation time is counted back from the plan
 * start over the line calendar's working days. The bill's create time becomes the BOM expansion
 * time, and the BOM is one whose type the transaction type lists. Each conversion reloads DATA
 * with the given manufacturing infos.
 */
package kd.mmc.pfcs.opplugin.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.mmc.pfcs.opplugin.Scenarios;

class ProPlanToOrderCovertOpTest {

    /** Plan 1 of material 5 at org 1 on line 3, whose calendar rests on 2024-05-04 and -05. */
    private static final String DATA = """
        {"data": {
          "mpdm_workcentre": [{"id": 3, "calendar": {"id": 4}}],
          "mpdm_calendar": [{"id": 4, "restdays": [{"date": "2024-05-04"}, {"date": "2024-05-05"}]}],
          "mpdm_materialplan": [{"id": 40, "masterid": {"id": 5}, "material": {"id": 11, "createorg": {"id": 1}},
            "createtime": "2024-01-01", "preprocessingtime": 2, "status": "C", "enable": "1"}],
          "mpdm_bom": [
            {"id": 20, "material": {"id": 5}, "createorg": {"id": 1}, "type": {"id": 8}, "status": "C", "enable": "1"},
            {"id": 21, "material": {"id": 5}, "createorg": {"id": 1}, "type": {"id": 7}, "status": "C", "enable": "1"}],
          "pfcs_schedulplan_s": [{"id": 1, "materiel": {"id": 5}, "productorg": {"id": 1}, "scheduleline": {"id": 3},
            "starttime": "2024-05-06 08:00:00"}],
          "bd_materialmftinfo": [%s]}}
        """;

    @Test
    void convertFillsTreeRow() {
        DynamicObject bill = convert(mftInfo(11, 1, "2024-01-01"));
        DynamicObject row = bill.getDynamicObjectCollection("treeentryentity").get(0);
        assertEquals(11L, row.getLong("material.id"));
        assertEquals('C', row.get("producttype"));
        // Start 2024-05-06 08:00 less the 2 days of preprocessingtime skips the rest days 05-05
        // and 05-04, counts 05-03 and lands on 05-02.
        assertEquals("2024-05-02 08:00", at(row.getDate("planpreparetime")));
        assertEquals(bill.getDate("createtime"), row.getDate("expendbomtime"));
        // BOM 21 has type 7, the one listed in the transaction type's bomtypes; BOM 20 has type 8.
        assertEquals(21L, row.getLong("bomid.id"));
    }

    @Test
    void materialTakesEarliestAuditedInfoOfPlanOrgElseOfAnyOrg() {
        // Info 13 is earliest at org 1, but its status is switched from C to A. Info 12 is earlier
        // still but at org 2. That leaves info 11, which beats the later info 10.
        assertEquals(11L, material(mftInfo(10, 1, "2024-02-01") + "," + mftInfo(11, 1, "2024-01-01") + ","
            + mftInfo(12, 2, "2023-01-01") + "," + mftInfo(13, 1, "2022-01-01").replace("\"C\"", "\"A\"")));
        // No info is at org 1, so the earliest of the others, 14, is taken.
        assertEquals(14L, material(mftInfo(12, 2, "2023-06-01") + "," + mftInfo(14, 3, "2023-01-01")));
    }

    private static long material(String mftInfos) {
        return convert(mftInfos).getDynamicObjectCollection("treeentryentity").get(0).getLong("material.id");
    }

    private static DynamicObject convert(String mftInfos) {
        Scenarios.load(DATA.formatted(mftInfos));
        DynamicObject bill = Scenarios.bill("pom_mftorder", """
            {"createtime": "2024-04-20 10:00:00", "transactiontype": {"id": 50, "bomtypes": [{"fbasedataid_id": 7}]},
             "treeentryentity": [{"materielmasterid": {"id": 5}}], "ConvertSource": [1]}""");
        return ConvertServiceHelper.convert("pfcs_schedulplan_s", "pom_mftorder", new DynamicObject[] {bill})[0];
    }

    private static String mftInfo(int id, int org, String createtime) {
        return """
            {"id": %d, "masterid": {"id": 5}, "createorg": {"id": %d}, "createtime": "%s", "status": "C", "enable": "1"}"""
            .formatted(id, org, createtime);
    }

    private static String at(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
    }
}
