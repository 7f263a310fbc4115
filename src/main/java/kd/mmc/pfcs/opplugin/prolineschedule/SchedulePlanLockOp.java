/*
 * Locks schedule plans. It marks each plan locked with biztype "B", records the current user and
 * the lock time, and saves them. For plans that pass the data-source filter it then moves each
 * plan's scheduled quantity on the pending-schedule order from already-scheduled-unlocked to
 * locked. lockDataWriteBack checks the total first and throws before any order row changes, and
 * the context saves the changed orders at the end. The only validator rejects plans built from
 * merged demands unless the operation comes from the workbench.
 */
package kd.mmc.pfcs.opplugin.prolineschedule;

import java.math.BigDecimal;
import java.util.Date;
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
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.ManualScheduleHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.PlanWriteBackOrderContext;
import kd.mmc.pfcs.business.helper.prolineschedule.PlanWriteBackOrderHelper;
import kd.mmc.pfcs.common.model.PlanWriteBackOrderDetailModel;
import kd.mmc.pfcs.common.model.PlanWriteBackOrderModel;

public class SchedulePlanLockOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // All bill fields are loaded because the write-back helpers read the plans after the lock
        // fields are set.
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
        // 获取操作传入的变量
        Map<String, String> variables = this.getOption().getVariables();
        // 参数域id
        String paramIdStr = variables.get("paramId");
        // Blank or missing variables default to "0" so that Long.parseLong below always receives
        // digits.
        paramIdStr = StringUtils.isBlank(paramIdStr) ? "0" : paramIdStr;
        // 上下文id
        String ctxIdStr = variables.get("ctxId");
        ctxIdStr = StringUtils.isBlank(ctxIdStr) ? "0" : ctxIdStr;
        // 设置锁定标识和锁定人信息
        DynamicObject[] schedulePlanArray = e.getDataEntities();
        // Only the name and number of the current user are loaded before the user is stored as
        // locker.
        DynamicObject currentUser = UserServiceHelper.getCurrentUser("name, number");
        for (DynamicObject schedulePlan : schedulePlanArray) {
            schedulePlan.set("lock", Boolean.TRUE);
            schedulePlan.set("biztype", "B");
            schedulePlan.set("locker", currentUser);
            schedulePlan.set("locktime", new Date());
        }
        // The lock flags are saved before filtering, so plans that the filter drops are still
        // locked; they just produce no order write-back.
        SaveServiceHelper.update(schedulePlanArray);
        // 过滤来源为合并待排产需求的排产计划
        DynamicObject[] filteredPlans = ManualScheduleHelper.filterSchedulePlanByDataSource(schedulePlanArray, StringUtils.isNotBlank(variables.get("paramId")));
        // 若过滤后数组为空，直接返回
        if (filteredPlans.length == 0) {
            return;
        }
        // 构造写入上下文
        PlanWriteBackOrderContext context = new PlanWriteBackOrderContext(Long.parseLong(paramIdStr), Long.parseLong(ctxIdStr));
        context.setOperationKey(e.getOperationKey());
        context.setPlanInfo(filteredPlans);
        context.setOrderInfo();
        // 排产锁定数量记录回写
        PlanWriteBackOrderHelper.addPlanWriteBackModel(context);
        for (PlanWriteBackOrderModel writeBackModel : context.getWriteBackModelList()) {
            // Each model covers one order and one schedule line; a throw from lockDataWriteBack
            // ends the operation before saveNewChangeOrder runs.
            lockDataWriteBack(context, writeBackModel);
        }
        // 保存待排产订单变更
        context.saveNewChangeOrder();
    }

    /**
     * First it sums scheduledunlockqty over every row of the order and throws when the requested
     * quantity exceeds that sum. Otherwise it walks the rows on the model's schedule line, taking
     * at most each row's scheduledunlockqty and moving it into locknum. For example, a request of
     * 30 over line rows holding 20 and 15 moves 20 and then 10, leaving 0 and 5 unlocked.
     */
    public static void lockDataWriteBack(PlanWriteBackOrderContext context, PlanWriteBackOrderModel writeBackModel) {
        BigDecimal needWriteQty = writeBackModel.getScheduleQty();
        BigDecimal scheduledunlockCount = BigDecimal.ZERO;
        // 待排产订单
        DynamicObject orderDyn = context.getOrderMap().get(writeBackModel.getOrderId());
        if (orderDyn == null) {
            return;
        }

        // 校验锁定数量
        DynamicObjectCollection entryColl = orderDyn.getDynamicObjectCollection("entryentity");
        for (DynamicObject row : entryColl) {
            BigDecimal scheduledunlockqty = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(row, "scheduledunlockqty");
            scheduledunlockCount = scheduledunlockCount.add(scheduledunlockqty);
        }
        // The check uses the sum over all rows, while the distribution below only touches rows on
        // the model's line, so part of the request can remain unwritten.
        if (needWriteQty.compareTo(scheduledunlockCount) > 0) {
            // Replacing a zero value with BigDecimal.ZERO drops its scale, so the message shows 0
            // instead of, say, 0.00.
            if (needWriteQty.compareTo(BigDecimal.ZERO) == 0) {
                needWriteQty = BigDecimal.ZERO;
            }
            if (scheduledunlockCount.compareTo(BigDecimal.ZERO) == 0) {
                scheduledunlockCount = BigDecimal.ZERO;
            }
            throw new KDBizException(
                ResManager.loadKDString("本次锁定数量“%1$s”大于待排产订单的累计已排未锁数量“%2$s”。", "SchedulePlanLockOp_0", "mmc-pfcs-opplugin", new Object[]{needWriteQty, scheduledunlockCount}));
        }

        // beforeQty keeps the requested amount, so the detail below can record beforeQty minus
        // what remains, which is the amount actually moved.
        BigDecimal beforeQty = needWriteQty;
        // 按规划行回写锁定数量
        if (needWriteQty.compareTo(BigDecimal.ZERO) > 0) {
            for (DynamicObject entryDyn : entryColl) {
                // 判断当前规划行是否下达到当前产线
                if (entryDyn.getLong("appointline.id") == writeBackModel.getScheduleLineId()) {
                    BigDecimal scheduledUnLockQty = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(entryDyn, "scheduledunlockqty");
                    BigDecimal writeBackQty = needWriteQty;
                    // The comparison is strictly greater, so a request equal to the row's unlocked
                    // quantity takes the else branch and empties the row. Once needWriteQty
                    // reaches 0, later rows receive a write-back of 0.
                    if (writeBackQty.compareTo(scheduledUnLockQty) > 0) {
                        needWriteQty = needWriteQty.subtract(scheduledUnLockQty);
                        writeBackQty = scheduledUnLockQty;
                    } else {
                        needWriteQty = BigDecimal.ZERO;
                    }
                    // 减少已排未锁数量
                    entryDyn.set("scheduledunlockqty", scheduledUnLockQty.subtract(writeBackQty));
                    // 增加锁定数量
                    BigDecimal lockNum = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(entryDyn, "locknum");
                    BigDecimal newLockNum = lockNum.add(writeBackQty);
                    entryDyn.set("locknum", newLockNum);
                }
            }
            // 保存待排产订单
            context.getSaveOrderList().add(orderDyn);
            // 添加回写明细信息
            writeBackModel.getOrderDetailList().add(new PlanWriteBackOrderDetailModel(orderDyn.getString("billno"), beforeQty.subtract(needWriteQty), BigDecimal.ZERO));
        }
    }
}
