/*
 * Checks mutual-exclusion rules on submit. Entries are grouped by exclusion group; each group must
 * hold at least two entries, and within a group the same product may not appear twice under the
 * same product type. All entries are scanned first and group sizes are checked afterwards, so one
 * bill can receive both kinds of error.
 */
package kd.mmc.pfcs.opplugin.basedata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ProdMultxRuleSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        String opKey = this.getOperateKey();

        // 如果是提交操作
        if ("submit".equals(opKey)) {
            ExtendedDataEntity[] dataEntitys = this.getDataEntities();
            for (ExtendedDataEntity data : dataEntitys) {
                checkData(data);
            }
        }
    }

    private void checkData(ExtendedDataEntity data) {
        DynamicObject obj = data.getDataEntity();
        if (obj != null) {
            DynamicObjectCollection col = obj.getDynamicObjectCollection("entryentity");

            // key：objtype;value:map<objprotype,set<proNumId>>
            Map<String, Map<String, Set<Long>>> objtypeToProtype = new HashMap<>(col.size());
            // key:objtype;value:objtype的记录数
            Map<String, Integer> objtypeToCount = new HashMap<>();

            for (DynamicObject dynamicObject : col) {
                String objtype = dynamicObject.getString("objtype");
                // Every row is counted, duplicates included, so a group of two identical products
                // passes the size rule but fails the duplicate rule.
                Integer count = objtypeToCount.getOrDefault(objtype, 0);
                objtypeToCount.put(objtype, count + 1);

                String objprotype = dynamicObject.getString("objprotype");
                Long proNumId = dynamicObject.getLong("objpronum_id");
                if (objtypeToProtype.containsKey(objtype)) {
                    Map<String, Set<Long>> proTypeToIds = objtypeToProtype.get(objtype);
                    if (proTypeToIds.containsKey(objprotype)) {
                        Set<Long> ids = proTypeToIds.get(objprotype);
                        // Each repeated occurrence adds its own message; for example, three rows
                        // of one product in group A give two messages for A.
                        if (ids.contains(proNumId)) {
                            addErrorMessage(data,
                                    ResManager.loadKDString("互斥分组\"{0}\"中存在相同的产品。", "ProdMultxRuleSubmitValidator_1", "mmc-pfcs-opplugin", new Object[]{objtype}));
                        } else {
                            ids.add(proNumId);
                        }
                    } else {
                        Set<Long> ids = new HashSet<>(1);
                        ids.add(proNumId);
                        proTypeToIds.put(objprotype, ids);
                    }
                } else {
                    Map<String, Set<Long>> proTypeToIds = new HashMap<>(1);
                    Set<Long> ids = new HashSet<>(1);
                    ids.add(proNumId);
                    proTypeToIds.put(objprotype, ids);
                    objtypeToProtype.put(objtype, proTypeToIds);
                }
            }
            for (Map.Entry<String, Integer> countEntry : objtypeToCount.entrySet()) {
                String key = countEntry.getKey();
                Integer value = countEntry.getValue();
                // Example: a group used by only one row has a count of 1 and is reported. Rows
                // with a null group are counted under a null key and checked the same way.
                if (value < 2) {
                    addErrorMessage(data,
                            ResManager.loadKDString("互斥分组\"{0}\"中至少需要存在两条数据。", "ProdMultxRuleSubmitValidator_2", "mmc-pfcs-opplugin", new Object[]{key}));
                }
            }
        }
    }
}
