/*
 * Sets up saving of schedule parameter adjustments. It loads proportion and produceorg and
 * registers the validator that requires the analysis weights to total 100. Before the save
 * transaction runs, it takes a copy of every stored pfcs_prodschedulplandef whose production org
 * differs from the incoming one. Each copy is a full load of the stored record, cloned and saved
 * through a separate save operation.
 */
package kd.mmc.pfcs.opplugin.schedulebench;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.pfcs.opplugin.schedulebench.validators.ScheduleParamAdjustAnalysisValidator;

public class ScheduleParamAdjustSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("proportion");
        e.getFieldKeys().add("produceorg");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ScheduleParamAdjustAnalysisValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        CloneUtils cloneUtils = new CloneUtils(true, true);
        List<DynamicObject> saveList = new ArrayList<>();
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // Reads the version currently stored under the same primary key; a record with no
            // stored version yields null and is skipped.
            DynamicObject oldDyn = QueryServiceHelper.queryOne("pfcs_prodschedulplandef", "id, produceorg",
                    new QFilter[]{new QFilter("id", "=", dataEntity.getPkValue())});
            // keep a copy of the stored plan when its production org is changed
            if (oldDyn != null && oldDyn.getLong("produceorg") != dataEntity.getLong("produceorg_id")) {
                // The clone is taken from a full load rather than the two-field query result, so
                // the saved copy carries every field of the stored plan.
                DynamicObject clone = (DynamicObject) cloneUtils.clone(BusinessDataServiceHelper.loadSingle(oldDyn.get("id"), "pfcs_prodschedulplandef"));
                saveList.add(clone);
            }
        }
        OperationServiceHelper.executeOperate("save", "pfcs_prodschedulplandef", saveList.toArray(new DynamicObject[0]));
    }
}
