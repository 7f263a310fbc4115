/*
 * Stand-in for the master-data module's programme micro-service (IProgrammeService), called through
 * DispatchServiceHelper: the default production department is the producedept of the material's
 * audited, enabled manufacturing info (bd_materialmftinfo) created by the org.
 */
package kd.bd.mpdm.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Database;
import kd.bos.orm.query.QFilter;

public class ProgrammeServiceImpl {

    public Object getDefaultDept(Map<String, Object> params) {
        QFilter filter = new QFilter("masterid", "=", params.get("materielmasterid"))
            .and("createorg", "=", params.get("org")).and("status", "=", "C").and("enable", "=", "1");
        List<DynamicObject> infos = Database.get().query("bd_materialmftinfo", filter.toArray());
        return infos.isEmpty() ? null : infos.get(0).getDynamicObject("producedept");
    }
}
