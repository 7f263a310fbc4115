package kd.mmc.pfcs.opplugin.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.mmc.pfcs.opplugin.Scenarios;

class ProPlanToPropOrderCovertOpTest {

    /** Plan 1 of material 5 at org 1 on line 3, whose calendar rests on 2024-05-04 and -05. */
    private static final String DATA = """
        {"data": {
          "bd_material": [{"id": 5, "isenablematerialversion": %b}],
          "mpdm_workcentre": [{"id": 3, "calendar": {"id": 4}}],
          "mpdm_calendar": [{"id": 4, "restdays": [{"date": "2024-05-04"}, {"date": "2024-05-05"}]}],
          "bd_materialmftinfo": [
            {"id": 10, "masterid": {"id": 5}, "createorg": {"id": 1}, "createtime": "2024-01-01",
             "producedept": {"id": 31}, "status": "C", "enable": "1"},
            {"id": 12, "masterid": {"id": 5}, "createorg": {"id": 2}, "createtime": "2023-01-01",
             "producedept": {"id": 33}, "status": "C", "enable": "1"}],
          "mpdm_materialplan": [{"id": 40, "masterid": {"id": 5}, "material": {"id": 10, "createorg": {"id": 1}},
            "createtime": "2024-01-01", "preprocessingtime": 2, "status": "C", "enable": "1"}],
          "pfcs_schedulplan_s": [{"id": 1, "materiel": {"id": 5}, "productorg": {"id": 1}, "scheduleline": {"id": 3},
            "starttime": "2024-05-06 08:00:00"}]%s}}
        """;

    @Test
    void convertFillsProductionRow() {
        String otherLine = programme(64, "2024-03-01", "2024-01-05").replace("\"id\": 3", "\"id\": 9");
        DynamicObject bill = convert(true, programmes(programme(60, "2024-01-01", "2024-01-05"), otherLine), "null");
        DynamicObject row = bill.getDynamicObjectCollection("treeentryentity").get(0);
        assertEquals(10L, row.getLong("material.id"));
        assertEquals(31L, row.getLong("producedept.id"));
        assertEquals('C', row.get("producttype"));
        assertEquals("2024-05-02 08:00", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(row.getDate("planpreparetime")));
        assertEquals(bill.getDate("createtime"), row.getDate("expendbomtime"));
        assertEquals(3L, row.getLong("productline_id"));
        assertEquals(60L, row.getLong("programme.id"));
        // A null billno comes back as a 30-character generated number.
        assertEquals(30, bill.getString("billno").length());
    }

    @Test
    void programmeValidAtDateThenVersionedThenUnversionedLatestAuditHighestId() {
        // 61 takes effect only in June and 62 has no version. 57 has the latest audit date but the
        // earliest effectdate. 58, 60 and 63 share an effectdate, 60 and 63 share the latest audit
        // date, and 63 has the higher id.
        assertEquals(63L, chosen(true, programme(57, "2023-06-01", "2024-04-10"), programme(58, "2024-01-01", "2024-01-02"),
            programme(60, "2024-01-01", "2024-01-05"), programme(63, "2024-01-01", "2024-01-05"),
            programme(61, "2024-06-01", "2024-04-15"), programme(62, null, "2024-04-15")));
        // With no version in effect, the unversioned 62 is taken.
        assertEquals(62L, chosen(true, programme(61, "2024-06-01", "2024-04-15"), programme(62, null, "2024-01-01")));
        // With versions off, 61 wins even though it takes effect only in June. Its later
        // effectdate beats 60, and having a version beats the unversioned 62 despite 62's later
        // audit date.
        assertEquals(61L, chosen(false, programme(60, "2024-01-01", "2024-01-05"), programme(61, "2024-06-01", "2024-01-01"),
            programme(62, null, "2024-04-15")));
        // All three are unversioned; 62 and 65 share the latest audit date, and the higher id, 65,
        // wins.
        assertEquals(65L, chosen(false, programme(62, null, "2024-04-01"), programme(65, null, "2024-04-01"),
            programme(66, null, "2024-03-01")));
        // a version without an effectdate loses to one with it, and alone is still taken
        String noEffectDate = programme(61, "2024-02-01", "2024-01-01").replace("\"effectdate\": \"2024-02-01\", ", "");
        assertEquals(60L, chosen(false, programme(60, "2024-01-01", "2024-01-05"), noEffectDate));
        assertEquals(61L, chosen(false, noEffectDate));
    }

    @Test
    void aRowWithoutMaterialGetsNoProgramme() {
        // The row {} has no materielmasterid, so no programme is set, yet the production line is
        // still copied from the plan.
        Scenarios.load(DATA.formatted(true, programmes(programme(60, "2024-01-01", "2024-01-05"))));
        DynamicObject bill = Scenarios.bill("prop_mftorder", """
            {"org": {"id": 1}, "createtime": "2024-04-20 10:00:00", "treeentryentity": [{}], "ConvertSource": [1]}""");
        DynamicObject row = ConvertServiceHelper.convert("pfcs_schedulplan_s", "prop_mftorder", new DynamicObject[] {bill})[0]
            .getDynamicObjectCollection("treeentryentity").get(0);
        assertEquals(3L, row.getLong("productline_id"));
        assertNull(row.getDynamicObject("programme"));
    }

    @Test
    void billNumberGeneratedOnlyWithoutCodeRuleForEmptyNumber() {
        // Without a code rule, an empty number gets a 30-character one and a given number is kept;
        // with a bos_coderule for prop_mftorder, an empty number stays empty.
        assertEquals(30, convert(false, "", "\"\"").getString("billno").length());
        assertEquals("PO-2", convert(false, "", "\"PO-2\"").getString("billno"));
        String codeRule = ", \"bos_coderule\": [{\"id\": 1, \"entity\": \"prop_mftorder\"}]";
        assertEquals("", convert(false, codeRule, "\"\"").getString("billno"));
    }

    private static long chosen(boolean versioned, String... programmes) {
        DynamicObject bill = convert(versioned, programmes(programmes), "null");
        return bill.getDynamicObjectCollection("treeentryentity").get(0).getLong("programme.id");
    }

    /**
     * billno is spliced into the JSON as it is, so callers pass "null" or an already quoted
     * string.
     */
    private static DynamicObject convert(boolean versioned, String moreData, String billno) {
        Scenarios.load(DATA.formatted(versioned, moreData));
        DynamicObject bill = Scenarios.bill("prop_mftorder", """
            {"org": {"id": 1}, "billno": %s, "createtime": "2024-04-20 10:00:00",
             "treeentryentity": [{"materielmasterid": {"id": 5}}], "ConvertSource": [1]}""".formatted(billno));
        return ConvertServiceHelper.convert("pfcs_schedulplan_s", "prop_mftorder", new DynamicObject[] {bill})[0];
    }

    private static String programmes(String... programmes) {
        return ", \"fmm_programe\": [" + String.join(",", programmes) + "]";
    }

    /** A programme of material 5, org 1 and line 3, versioned from effectdate to 2024-12-31 unless null. */
    private static String programme(int id, String effectdate, String auditdate) {
        // A null effectdate leaves out the version object entirely, which makes the programme
        // unversioned.
        String version = effectdate == null ? ""
            : ", \"version\": {\"effectdate\": \"" + effectdate + "\", \"invaliddate\": \"2024-12-31\"}";
        return """
            {"id": %d, "material": {"id": 5}, "createorg": {"id": 1}, "proroute": {"id": 3}, "status": "C",
             "enable": "1", "auditdate": "%s"%s}""".formatted(id, auditdate, version);
    }
}
