/*
 * Stand-in for the master-data module's BOM query helper: BOMs are mpdm_bom records with a
 * material, a createorg and a type reference, a status and an enable flag.
 */
package kd.bd.mpdm.common.query.mservice.helper;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Database;
import kd.bos.orm.query.QFilter;

public class MsBomQueryHelper {

    /**
     * The audited, enabled BOM of lowest id of the material and org whose type is in the set, or
     * null; the date, fields and version are not needed here.
     */
    public static DynamicObject getBomFromCache(DynamicObject material, Long orgId, Object auxProperty,
        Set<Long> bomTypeIds, Date date, String fields, String version) {
        if (material == null) {
            return null;
        }
        QFilter filter = new QFilter("material", "=", material.getPkValue()).and("createorg", "=", orgId)
            .and("type", "in", bomTypeIds).and("status", "=", "C").and("enable", "=", "1");
        List<DynamicObject> boms = Database.get().query("mpdm_bom", filter.toArray());
        return boms.isEmpty() ? null : boms.get(0);
    }
}
