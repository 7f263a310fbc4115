/*
 * Stand-in for the master-data module's material query helper: the material (bd_material) by id.
 */
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MaterialQueryHelper {

    public static DynamicObject getDataCacheByID(Object materialId) {
        return BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material");
    }
}
