/*
 * After a plan save commits, finds each saved plan that has no user set and flags every plan whose
 * parentplan points at it as stale. onPreparePropertys adds the user field so
 * afterExecuteOperationTransaction can read it. The child plans are loaded as bills of the entity
 * and written back through a separate save operation on the same entity.
 */
package kd.mmc.pfcs.opplugin.proplan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ProdSchedulPlanDefSaveOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds user to the fields loaded for the operation, because the loop below decides per
        // entity by reading it.
        e.getFieldKeys().add("user");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        super.afterExecuteOperationTransaction(args);
        DynamicObject[] entities = args.getDataEntities();
        for (DynamicObject entity : entities) {
            Object userVal = entity.get("user");
            if (userVal == null) {
                // plans derived from this one are marked as stale
                long planId = entity.getLong("id");
                QFilter filter = new QFilter("parentplan", "=", planId);
                List<DynamicObject> snapList = Arrays.asList(BusinessDataServiceHelper.load("pfcs_prodschedulplandef", "id, isstale", new QFilter[]{filter}));
                if (snapList != null && !snapList.isEmpty()) {
                    List<DynamicObject> updateList = new ArrayList<>(snapList.size());
                    for (DynamicObject snap : snapList) {
                        Boolean isStale = snap.getBoolean("isstale");
                        // Only rows not already true are collected, and null counts as not stale.
                        // A plan with three children, one already stale, sends two rows to save.
                        if (!Boolean.TRUE.equals(isStale)) {
                            snap.set("isstale", true);
                            updateList.add(snap);
                        }
                    }
                    // Skips the nested save when every child was already stale.
                    if (!updateList.isEmpty())
                        OperationServiceHelper.executeOperate("save", "pfcs_prodschedulplandef", updateList.toArray(new DynamicObject[0]));
                }
            }
        }
    }
}
