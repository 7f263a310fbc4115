/*
 * Unlocks schedule plans and releases their quantity from the locked quantity of the related
 * pending production orders. SchedulePlanOpValidator checks the plans first.
 * endOperationTransaction then clears the lock fields of every plan and saves them. Next it
 * filters the plans by data source, builds a PlanWriteBackOrderContext from the paramId and ctxId
 * variables, and has PlanWriteBackOrderHelper build write-back models. Each model goes through
 * unLockDataWriteBack, which moves quantity from locknum to scheduledunlockqty, queues the order
 * and records a detail line. The context then saves the orders; a model that asks to release more
 * than the order has locked throws and stops the operation.
 */
package kd.mmc.pfcs.opplugin.prolineschedule;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.ManualScheduleHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.PlanWriteBackOrderContext;
import kd.mmc.pfcs.business.helper.prolineschedule.PlanWriteBackOrderHelper;
import kd.mmc.pfcs.common.model.PlanWriteBackOrderDetailModel;
import kd.mmc.pfcs.common.model.PlanWriteBackOrderModel;

public class SchedulePlanUnLockOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // Every field of the bill is loaded, since the plans are saved in full with
        // SaveServiceHelper.update and then handed to the write-back context.
        fieldKeys.addAll(this.billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new SchedulePlanOpValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        Map<String, String> variables = this.getOption().getVariables();
        String paramIdStr = variables.get("paramId");
        // A missing or blank variable falls back to "0" so the Long.parseLong calls below have a
        // number to parse; a non-numeric value would still throw.
        paramIdStr = StringUtils.isBlank(paramIdStr) ? "0" : paramIdStr;
        String ctxIdStr = variables.get("ctxId");
        ctxIdStr = StringUtils.isBlank(ctxIdStr) ? "0" : ctxIdStr;
        DynamicObject[] schedulePlanArray = e.getDataEntities();
        for (DynamicObject schedulePlan : schedulePlanArray) {
            schedulePlan.set("lock", Boolean.FALSE);
            schedulePlan.set("biztype", "A");
            schedulePlan.set("locker", null);
            schedulePlan.set("locktime", null);
        }
        // The lock fields are saved before any filtering, so the plans are unlocked even when none
        // of them leads to an order write-back.
        SaveServiceHelper.update(schedulePlanArray);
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
        PlanWriteBackOrderHelper.addPlanWriteBackModel(context);
        // step3: 待生产订单解锁
        for (PlanWriteBackOrderModel writeBackModel : context.getWriteBackModelList()) {
            unLockDataWriteBack(context, writeBackModel);
        }
        context.saveNewChangeOrder();
    }

    /**
     * Releases one model's schedule quantity from the locked quantity of its order and fails if
     * the order's total lock is smaller. Orders missing from the context's order map are skipped
     * without error.
     */
    public static void unLockDataWriteBack(PlanWriteBackOrderContext context, PlanWriteBackOrderModel writeBackModel) {
        BigDecimal needWriteQty = writeBackModel.getScheduleQty();
        BigDecimal lockNumCount = BigDecimal.ZERO;
        DynamicObject orderDyn = context.getOrderMap().get(writeBackModel.getOrderId());
        if (orderDyn == null) {
            return;
        }
        DynamicObjectCollection entryColl = orderDyn.getDynamicObjectCollection("entryentity");
        for (DynamicObject row : entryColl) {
            // The total covers every entry row, not only the rows of the model's schedule line.
            BigDecimal lockNum = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(row, "locknum");
            lockNumCount = lockNumCount.add(lockNum);
        }

        if (needWriteQty.compareTo(lockNumCount) > 0) {
            // Zero values are replaced with BigDecimal.ZERO so the message shows 0 rather than a
            // scaled form such as 0.00.
            if (needWriteQty.compareTo(BigDecimal.ZERO) == 0) {
                needWriteQty = BigDecimal.ZERO;
            }
            if (lockNumCount.compareTo(BigDecimal.ZERO) == 0) {
                lockNumCount = BigDecimal.ZERO;
            }
            throw new KDBizException(
                ResManager.loadKDString("本次解锁数量“%1$s”大于待排产订单的累计锁定数量“%2$s”。", "SchedulePlanUnLockOp_0",
                    "mmc-pfcs-opplugin", new Object[]{needWriteQty, lockNumCount}));
        }
        BigDecimal beforeQty = needWriteQty;
        // A zero or negative quantity leaves the order untouched and adds no detail line.
        if (needWriteQty.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        for (DynamicObject entryDyn : entryColl) {
            if (entryDyn.getLong("appointline.id") == writeBackModel.getScheduleLineId()) {
                BigDecimal lockQty = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(entryDyn, "locknum");
                BigDecimal scheduledUnLockQty = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(entryDyn,"scheduledunlockqty");
                BigDecimal writeBackQty = needWriteQty;
                // Quantity is taken row by row from the matching rows. With 10 to release and rows
                // locking 6 and then 5, the first row gives 6 and the second gives 4, leaving 0.
                if (writeBackQty.compareTo(lockQty) > 0) {
                    needWriteQty = needWriteQty.subtract(lockQty);
                    writeBackQty = lockQty;
                } else {
                    needWriteQty = BigDecimal.ZERO;
                }
                // 处理待排产订单解锁数
                entryDyn.set("scheduledunlockqty", scheduledUnLockQty.add(writeBackQty));
                // 处理待排产订单当前锁定数
                BigDecimal lockNum = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(entryDyn,"locknum");
                BigDecimal newLockNum = lockNum.subtract(writeBackQty);
                entryDyn.set("locknum", newLockNum);
            }
        }
        context.getSaveOrderList().add(orderDyn);
        // The detail quantity is what was actually released, beforeQty minus what is left. If the
        // matching rows lock less than was requested, it is below the model's schedule quantity.
        writeBackModel.getOrderDetailList().add(new PlanWriteBackOrderDetailModel(orderDyn.getString("billno"), beforeQty.subtract(needWriteQty), BigDecimal.ZERO));
    }
}
