/*
 * After schedule plans are deleted inside the transaction, returns their scheduled quantities to
 * the pending-schedule orders. This is skipped when the option carries "notWriteBackOrder" or a
 * true "fromWorkBench". onPreparePropertys loads the fields that the data-source filter and the
 * write-back read. Each write-back model's schedule quantity is negated before
 * PlanWriteBackOrderHelper.scheduleQtySubtractWriteBack applies it, and the context then saves the
 * changed orders.
 */
package kd.mmc.pfcs.opplugin.prolineschedule;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.mmc.pfcs.business.helper.prolineschedule.ManualScheduleHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.PlanWriteBackOrderContext;
import kd.mmc.pfcs.business.helper.prolineschedule.PlanWriteBackOrderHelper;
import kd.mmc.pfcs.common.model.PlanWriteBackOrderModel;

/**
 * 排程计划删除时的相关校验及操作
 */
public class SchedulePlanDeleteOp extends AbstractOperationServicePlugIn {
    // 删除参数域id
    private long deleteParamId = 0;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 添加所需字段
        Set<String> fieldSet = new HashSet<>(16);
        fieldSet.add("id");
        fieldSet.add("billno");
        fieldSet.add("scheduleline");
        fieldSet.add("sourceorderid");
        fieldSet.add("scheduleqty");
        fieldSet.add("datasource");
        // Collecting the keys in a set first keeps duplicates out of the requested field list.
        e.getFieldKeys().addAll(fieldSet);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // No validators are added here, unlike the lock and cancel-push operations.
        super.onAddValidators(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // 校验是否有notWriteBackOrder变量，若有，则不需要处理待排产订单
        boolean notWriteBackOrder = this.getOption().containsVariable("notWriteBackOrder");
        // Only the presence of the variable counts; its value is never read.
        if (notWriteBackOrder) {
            return;
        }
        // 校验是否从工作台触发操作，是则跳过排产反写
        boolean fromWorkBench = this.getOption().<Boolean>tryGetVariableValue("fromWorkBench", new RefObject<>());
        if (fromWorkBench) {
            return;
        }
        // 过滤来源为合并待排产需求的排产计划
        DynamicObject[] schedulePlanArray = e.getDataEntities();
        // This one-argument filter overload is used here, while the lock and cancel-push
        // operations pass a second flag.
        DynamicObject[] filteredPlans = ManualScheduleHelper.filterSchedulePlanByDataSource(schedulePlanArray);
        // 若过滤后数组为空，直接返回
        if (filteredPlans.length == 0) {
            return;
        }
        // 构造写入上下文
        PlanWriteBackOrderContext context = new PlanWriteBackOrderContext(this.deleteParamId, 0);
        context.setOperationKey(e.getOperationKey());
        context.setPlanInfo(filteredPlans);
        context.setOrderInfo();
        // 删除排产计划回写待排产订单
        PlanWriteBackOrderHelper.addPlanWriteBackModel(context);
        for (PlanWriteBackOrderModel writeBackModel : context.getWriteBackModelList()) {
            // The sign is flipped on the model itself before the helper reads it, so a plan
            // quantity of 50 reaches scheduleQtySubtractWriteBack as -50.
            writeBackModel.setScheduleQty(writeBackModel.getScheduleQty().negate());
            PlanWriteBackOrderHelper.scheduleQtySubtractWriteBack(context, writeBackModel);
        }
        // 保存待排产订单变更
        context.saveNewChangeOrder();
    }

}
