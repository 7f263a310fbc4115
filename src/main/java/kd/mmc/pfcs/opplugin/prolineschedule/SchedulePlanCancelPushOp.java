/*
 * Cancels the push of schedule plans. Validators first reject plans built from merged demands and
 * plans whose source is a plan order. endOperationTransaction then clears the push fields, deletes
 * the target bills each plan produced, and writes quantities back onto the pending-schedule orders
 * through a PlanWriteBackOrderContext. Finally it resets the plans' target links.
 * dropDataWriteBack and handlerOrderData move quantity from pushnum to locknum on order rows for
 * the plan's schedule line and recompute the order's schedustatus.
 */
package kd.mmc.pfcs.opplugin.prolineschedule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.ManualScheduleHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.PlanWriteBackOrderContext;
import kd.mmc.pfcs.business.helper.prolineschedule.PlanWriteBackOrderHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.SchedulePlanHelper;
import kd.mmc.pfcs.common.model.PlanWriteBackOrderDetailModel;
import kd.mmc.pfcs.common.model.PlanWriteBackOrderModel;
import kd.mmc.pfcs.common.util.DynamicObjectUtils;

/**
 * 排产计划反投放操作插件
 */
public class SchedulePlanCancelPushOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // All fields of the bill are loaded because later steps read the target bill fields,
        // billno and whatever the write-back helpers need from the plans.
        fieldKeys.addAll(this.billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new SchedulePlanOpValidator()); // 校验是否由合并待排产需求生成
        e.addValidator(new SchedulePlanCancelPushOpValidator()); // 校验来源单据类型是否为计划订单
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // 获取操作传入的变量
        Map<String, String> variables = this.getOption().getVariables();
        // 参数域id
        String paramIdStr = variables.get("paramId");
        // A missing or blank variable falls back to "0", so the later Long.parseLong calls never
        // receive null or blank text; the same holds for ctxId below.
        paramIdStr = StringUtils.isBlank(paramIdStr) ? "0" : paramIdStr;
        // 上下文id
        String ctxIdStr = variables.get("ctxId");
        ctxIdStr = StringUtils.isBlank(ctxIdStr) ? "0" : ctxIdStr;
        // 清空投放人和投放时间
        DynamicObject[] schedulePlans = e.getDataEntities();
        for (DynamicObject schedulePlan : schedulePlans) {
            schedulePlan.set("pusher", null);
            schedulePlan.set("droptime", null);
        }
        // The cleared pusher and drop time are saved before any target bill is deleted.
        SaveServiceHelper.update(schedulePlans);
        // Only the filtered plans go into the write-back context, while the target-bill deletion
        // below and the plan map use every plan in the operation.
        DynamicObject[] filteredPlans = ManualScheduleHelper.filterSchedulePlanByDataSource(schedulePlans, StringUtils.isNotBlank(variables.get("paramId")));
        Map<String, List<Long>> deleteIdMap = new HashMap<>();
        // Target bill ids are grouped by target entity number so that each entity gets one delete
        // call; for example, two plans pointing at ids 1 and 2 of the same entity produce one
        // delete of [1, 2]. Plans without a target entity are skipped.
        for (DynamicObject row : schedulePlans) {
            DynamicObject targetbilltype = row.getDynamicObject("targetbillentity");
            if (targetbilltype != null) {
                Long targetbillid = row.getLong("targetbillid");
                if (null != targetbillid) {
                    String billEntityNum = targetbilltype.getString("number");
                    List<Long> targetBillIdList = deleteIdMap.computeIfAbsent(billEntityNum, k -> new ArrayList<>());
                    targetBillIdList.add(targetbillid);
                }
            }
        }
        for (Map.Entry<String, List<Long>> entry : deleteIdMap.entrySet()) {
            String targetBillEntityNum = entry.getKey();
            List<Long> targetBillId = entry.getValue();
            // A failed delete throws with the error detail, which stops the remaining deletes and
            // the whole write-back.
            OperationResult deleteOp = OperationServiceHelper.executeOperate("delete", targetBillEntityNum, targetBillId.toArray(), null);
            if (!deleteOp.isSuccess()) {
                throw new KDBizException(SchedulePlanHelper.getErrDetail(deleteOp));
            }
        }
        // 构造写入上下文
        PlanWriteBackOrderContext context = new PlanWriteBackOrderContext(Long.parseLong(paramIdStr), Long.parseLong(ctxIdStr));
        context.setOperationKey(e.getOperationKey());
        context.setPlanInfo(filteredPlans);
        context.setOrderInfo();
        // 反写待排产订单
        PlanWriteBackOrderHelper.addPlanWriteBackModel(context);
        // Maps each plan's bill number to the plan, keeping the first plan when numbers repeat.
        // dropDataWriteBack uses it to skip plan numbers that are not in this operation.
        HashMap<String, DynamicObject> planMap = Arrays.stream(schedulePlans).collect(
            Collectors.toMap(planDyn -> planDyn.getString("billno"), planDyn -> planDyn, (existing, replacement) -> existing, () -> new HashMap<>(16)));
        // 取消投放回写待排产订单
        for (PlanWriteBackOrderModel writeBackModel : context.getWriteBackModelList()) {
            // Each model writes back to one pending-schedule order and one schedule line; the
            // changed orders pile up in the context's save list.
            dropDataWriteBack(context, writeBackModel, planMap);
        }
        // 保存待排产订单变更
        context.saveNewChangeOrder();
        // The target link is cleared only now because the deletion loop above still needed
        // targetbillentity and targetbillid.
        for (DynamicObject schedulePlan : e.getDataEntities()) {
            schedulePlan.set("targetbillno", null);
            schedulePlan.set("targetbillid", 0L);
            schedulePlan.set("targetbillentity", null);
            schedulePlan.set("pushqty", 0);
            schedulePlan.set("biztype", 'B');
        }
        // A second update persists the reset target fields, pushqty and biztype.
        SaveServiceHelper.update(schedulePlans);
    }

    /**
     * 待排产订单取消投放反写处理
     */
    private static void dropDataWriteBack(PlanWriteBackOrderContext context, PlanWriteBackOrderModel writeBackModel, Map<String, DynamicObject> planDyMap) {
        // needWriteQty starts at the model's schedule quantity. For each plan number of the model
        // that is in this operation, each order row on the model's schedule line gives up the
        // smaller of needWriteQty and the row's current pushnum. With needWriteQty 30 and a row
        // pushnum of 20, the row gives 20 and 10 remains. A later row with pushnum 15 then gives
        // 10, leaving 0.
        BigDecimal needWriteQty = writeBackModel.getScheduleQty();
        List<String> planNoList = writeBackModel.getPlanNoList();
        // 待排产订单
        DynamicObject orderDyn = context.getOrderMap().get(writeBackModel.getOrderId());
        // When the order was not loaded into the context, nothing is written and no detail is
        // recorded.
        if (orderDyn == null) {
            return;
        }
        // A zero or negative schedule quantity skips the order entirely: no rows change, no detail
        // is added and the order is not queued for saving.
        if (needWriteQty.compareTo(BigDecimal.ZERO) > 0) {
            DynamicObjectCollection entryColl = orderDyn.getDynamicObjectCollection("entryentity");
            // beforePushNum is the order-wide pushnum total taken before any row is changed.
            BigDecimal beforePushNum = BigDecimal.ZERO;
            for (DynamicObject entryDyn : entryColl) {
                beforePushNum = beforePushNum.add(DynamicObjectUtils.getDynamicBigDecimalValue(entryDyn, "pushnum"));
            }
            // 待排产订单中规划行处理
            BigDecimal afterPushedNum = BigDecimal.ZERO;
            for (DynamicObject entryDyn : entryColl) {
                // 判断当前规划行是否下达到当前产线
                if (entryDyn.getLong("appointline.id") == writeBackModel.getScheduleLineId()) {
                    // 排产计划编码循环处理
                    for (String planNo : planNoList) {
                        // 跳过不在本次操作中的计划
                        if (!planDyMap.containsKey(planNo)) {
                            continue;
                        }
                        // 投放数量
                        BigDecimal pushNum = DynamicObjectUtils.getDynamicBigDecimalValue(entryDyn, "pushnum");
                        BigDecimal writeBackQty = needWriteQty;
                        if (writeBackQty.compareTo(pushNum) >= 0) {
                            needWriteQty = needWriteQty.subtract(pushNum);
                            writeBackQty = pushNum;
                        } else {
                            needWriteQty = BigDecimal.ZERO;
                        }
                        // Each handlerOrderData call returns the order-wide pushnum total after
                        // its change.
                        afterPushedNum = handlerOrderData(entryDyn, writeBackQty, orderDyn);
                    }
                }
            }
            // The detail records the order number together with the before and after push totals.
            writeBackModel.getOrderDetailList().add(new PlanWriteBackOrderDetailModel(orderDyn.getString("billno"), beforePushNum, afterPushedNum));
            // 保存待排产订单
            context.getSaveOrderList().add(orderDyn);
        }
    }

    /**
     * Subtracts writeBackQty from the row's pushnum and adds it to the row's locknum, then sums
     * pushnum over all order rows for the return value. schedustatus becomes "B" when this row's
     * locknum is below the order's orderqty and "C" otherwise; for example, orderqty 100 with
     * locknum 60 + 20 = 80 gives "B". A null row leaves everything unchanged and returns zero.
     */
    private static BigDecimal handlerOrderData(DynamicObject entryDyn, BigDecimal writeBackQty, DynamicObject orderDy) {
        // 回写投放数量和锁定数量，返回订单累计投放数量
        BigDecimal pushedNum = BigDecimal.ZERO;
        if (entryDyn != null) {
            BigDecimal pushnum = entryDyn.getBigDecimal("pushnum");
            BigDecimal newPushnum = pushnum.subtract(writeBackQty);
            entryDyn.set("pushnum", newPushnum);  //投放数量
            BigDecimal lockNum = entryDyn.getBigDecimal("locknum");
            entryDyn.set("locknum", lockNum.add(writeBackQty));  //锁定数量
            DynamicObjectCollection entryentity = orderDy.getDynamicObjectCollection("entryentity");
            for (DynamicObject object : entryentity) {
                pushedNum = pushedNum.add(object.getBigDecimal("pushnum"));
            }
            BigDecimal orderqty = orderDy.getBigDecimal("orderqty");
            if (entryDyn.getBigDecimal("locknum").compareTo(orderqty) < 0) {
                orderDy.set("schedustatus", "B");
            } else {
                orderDy.set("schedustatus", "C");
            }
        }
        return pushedNum;
    }
}
