/*
 * Stand-in for the host platform's code rule service: an entity has a code rule when a bos_coderule
 * record names it in its entity field.
 */
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Database;
import kd.bos.orm.query.QFilter;

public class CodeRuleServiceHelper {

    public static boolean isExist(String entityNumber, DynamicObject dataEntity, String orgId) {
        return !Database.get().query("bos_coderule", new QFilter("entity", "=", entityNumber).toArray()).isEmpty();
    }
}
