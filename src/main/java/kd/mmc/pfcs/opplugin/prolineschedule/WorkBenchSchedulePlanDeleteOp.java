/*
 * Writes back to pending production orders when schedule plans are deleted from the workbench.
 * SchedulePlanOpValidator checks the plans. After the operation, endOperationTransaction filters
 * the plans by data source and builds a PlanWriteBackOrderContext from the paramId and ctxId
 * variables. It then collects the auto and manual write-back models and passes each one, with its
 * quantity negated, to scheduleQtySubtractWriteBack. Finally the context saves the changed orders.
 */
package kd.mmc.pfcs.opplugin.prolineschedule;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.mmc.pfcs.business.helper.prolineschedule.ManualScheduleHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.PlanWriteBackOrderContext;
import kd.mmc.pfcs.business.helper.prolineschedule.PlanWriteBackOrderHelper;
import kd.mmc.pfcs.common.model.PlanWriteBackOrderModel;

public class WorkBenchSchedulePlanDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Only the fields the write-back reads are loaded: the fixed ones plus the plan field
        // mapped from each merge dimension. A set avoids loading a field twice when a dimension
        // maps to one already listed.
        Set<String> fieldSet = new HashSet<>(16);
        fieldSet.add("id");
        fieldSet.add("billno");
        fieldSet.add("scheduleline");
        fieldSet.add("sourceorderid");
        fieldSet.add("mergekey");
        fieldSet.add("scheduleqty");
        fieldSet.add("datasource");
        List<String> mergeDimension = ManualScheduleHelper.getMergeDimension();
        for (String mergeField : mergeDimension) {
            String planField = ManualScheduleHelper.getPlanFieldByOrder(mergeField);
            // Dimensions with no matching plan field are skipped.
            if (StringUtils.isNotBlank(planField)) {
                fieldSet.add(planField);
            }
        }
        e.getFieldKeys().addAll(fieldSet);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new SchedulePlanOpValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // 仅在传入了 fromWorkBench 变量时回写
        boolean fromWorkBench = this.getOption().tryGetVariableValue("fromWorkBench", new RefObject<>());
        if (!fromWorkBench) {
            return;
        }
        Map<String, String> variables = this.getOption().getVariables();
        String paramIdStr = variables.get("paramId");
        // Blank variables fall back to "0" so Long.parseLong below has a number to parse when the
        // variable is absent.
        paramIdStr = StringUtils.isBlank(paramIdStr) ? "0" : paramIdStr;
        String ctxIdStr = variables.get("ctxId");
        ctxIdStr = StringUtils.isBlank(ctxIdStr) ? "0" : ctxIdStr;
        DynamicObject[] schedulePlanArray = e.getDataEntities();
        DynamicObject[] filteredPlans = ManualScheduleHelper.filterSchedulePlanByDataSource(schedulePlanArray,
            StringUtils.isNotBlank(variables.get("paramId")));
        if (filteredPlans.length == 0) {
            return;
        }

        // step1: 构建回写上下文
        PlanWriteBackOrderContext context = new PlanWriteBackOrderContext(Long.parseLong(paramIdStr),
            Long.parseLong(ctxIdStr));
        context.setOperationKey(e.getOperationKey());
        context.setPlanInfo(filteredPlans);
        context.setOrderInfo();
        // step2: 设置回写与回写单据信息
        // 自动排产
        PlanWriteBackOrderHelper.addAutoPlanWriteBackModel(context);
        // 手工排产
        PlanWriteBackOrderHelper.addManualPlanWriteBackModel(context);
        // step3: 待生产订单回写、解锁 (计划分配数量回写为负数)
        for (PlanWriteBackOrderModel writeBackModel : context.getWriteBackModelList()) {
            // The model is changed in place, so a schedule quantity of 8 becomes -8 and stays
            // negative for anything that reads the model afterwards.
            writeBackModel.setScheduleQty(writeBackModel.getScheduleQty().negate());
            PlanWriteBackOrderHelper.scheduleQtySubtractWriteBack(context, writeBackModel);
        }
        context.saveChangeOrder();
    }
}
