/*
 * Stand-in for the host platform's bill conversion. Given the target bills that the conversion
 * rule built, each holding in ConvertSource the ids of its source bills, it builds the target set
 * (the main bills and their treeentryentity rows, each main bill with its source rows as flat query
 * rows of the source entity) and calls afterConvert of the plug-ins registered on the conversion.
 */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.metadata.AppMetadata;
import kd.bos.orm.Database;
import kd.bos.servicehelper.QueryServiceHelper;

public class ConvertServiceHelper {

    public static final String CONVERT_SOURCE = "ConvertSource";

    public static DynamicObject[] convert(String sourceEntity, String targetEntity, DynamicObject[] targetBills) {
        ExtendedDataEntitySet targetSet = new ExtendedDataEntitySet();
        Map<String, DynamicProperty> fldProperties = new HashMap<>();
        for (DynamicObject targetBill : targetBills) {
            ExtendedDataEntity target = new ExtendedDataEntity(targetBill);
            List<DynamicObject> sourceRows = new ArrayList<>();
            Object sourceIds = targetBill.getValues().remove(CONVERT_SOURCE);
            for (Object sourceId : (List<?>) sourceIds) {
                DynamicObject source = Database.get().load(sourceEntity, sourceId);
                DynamicObject sourceRow = new DynamicObject(sourceEntity);
                source.getValues().forEach((name, value) -> {
                    if (!(value instanceof DynamicObjectCollection)) {
                        sourceRow.set(name, QueryServiceHelper.flatValue(value));
                        fldProperties.computeIfAbsent(name, DynamicProperty::new);
                    }
                });
                sourceRows.add(sourceRow);
            }
            target.setValue(CONVERT_SOURCE, sourceRows);
            targetSet.add(targetEntity, target);
            for (DynamicObject treeRow : targetBill.getDynamicObjectCollection("treeentryentity")) {
                targetSet.add("treeentryentity", new ExtendedDataEntity(treeRow));
            }
        }
        AfterConvertEventArgs args = new AfterConvertEventArgs(targetSet, fldProperties);
        for (AbstractConvertPlugIn plugIn : AppMetadata.newInstances(
            AppMetadata.getConvertPlugins(sourceEntity, targetEntity), AbstractConvertPlugIn.class)) {
            plugIn.setTgtMainType(new MainEntityType(targetEntity));
            plugIn.afterConvert(args);
        }
        return targetBills;
    }
}
