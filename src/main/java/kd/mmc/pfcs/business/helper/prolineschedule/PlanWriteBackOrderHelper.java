/*
 * Writes the quantity of schedule plans back to their pending-schedule orders. A model is built
 * per order and line (auto plans) or per merge key and line (manual plans); a decrease moves the
 * quantity on the order rows of the model's line from scheduled-unlocked back to unscheduled. The
 * orders of a merge key are used in id order with the non-source orders last, and a surplus that
 * no order can take is put on a new non-source order of that merge key.
 */
package kd.mmc.pfcs.business.helper.prolineschedule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.pfcs.common.enums.ManualOriginStatusEnum;
import kd.mmc.pfcs.common.model.PlanWriteBackOrderDetailModel;
import kd.mmc.pfcs.common.model.PlanWriteBackOrderModel;
import kd.mmc.pfcs.common.util.DynamicObjectUtils;

/**
 * @desc 排产计划回写待排产订单辅助类
 */
public class PlanWriteBackOrderHelper {

    /**
     * 按待排产订单、产线构造回写模型，回写数量为计划排产数量之和
     */
    public static void addPlanWriteBackModel(PlanWriteBackOrderContext context) {
        // Builds only the auto models; manual models need a separate call to
        // addManualPlanWriteBackModel.
        addAutoPlanWriteBackModel(context);
    }

    /**
     * 按待排产订单、产线构造回写模型
     */
    public static void addAutoPlanWriteBackModel(PlanWriteBackOrderContext context) {
        // Sets orderId on each model, which getSortOrderIdByModel uses to tell an auto model from
        // a manual one.
        addWriteBackModel(context, context.getAutoPlanMap(), PlanWriteBackOrderModel::setOrderId);
    }

    /**
     * 按合并键、产线构造回写模型
     */
    public static void addManualPlanWriteBackModel(PlanWriteBackOrderContext context) {
        // Sets only the merge key, so orderId keeps its value and getSortOrderIdByModel treats a 0
        // orderId as manual.
        addWriteBackModel(context, context.getManualPlanMap(), PlanWriteBackOrderModel::setMergeKey);
    }

    /**
     * 每个分组（待排产订单或合并键）、产线一个回写模型，keySetter 在模型上记下分组
     */
    private static <K> void addWriteBackModel(PlanWriteBackOrderContext context,
        Map<K, Map<Long, List<DynamicObject>>> planMap, BiConsumer<PlanWriteBackOrderModel, K> keySetter) {
        // Models are added in the insertion order of the groups and lines, that is the order of
        // the plans given to setPlanInfo.
        for (Map.Entry<K, Map<Long, List<DynamicObject>>> planEntry : planMap.entrySet()) {
            for (Map.Entry<Long, List<DynamicObject>> linePlanEntry : planEntry.getValue().entrySet()) {
                // A null model (zero total) is skipped before the key is set, so that group and
                // line get no model.
                PlanWriteBackOrderModel writeBackModel = newModel(linePlanEntry.getKey(), linePlanEntry.getValue());
                if (writeBackModel != null) {
                    keySetter.accept(writeBackModel, planEntry.getKey());
                    context.getWriteBackModelList().add(writeBackModel);
                }
            }
        }
    }

    /**
     * 一组计划的回写模型，数量为零时不回写
     */
    private static PlanWriteBackOrderModel newModel(long lineId, List<DynamicObject> plans) {
        // The plan list is copied, so later changes to the context's groups do not change the
        // model.
        PlanWriteBackOrderModel writeBackModel = new PlanWriteBackOrderModel();
        writeBackModel.setPlanDynList(new ArrayList<>(plans));
        writeBackModel.setScheduleLineId(lineId);
        BigDecimal scheduleQty = BigDecimal.ZERO;
        for (DynamicObject planDyn : plans) {
            // Each plan's detail records its own quantity as before and zero as after; plans of 5
            // and -5 sum to zero, so no model is returned even though details were built.
            BigDecimal planQty = getDynamicBigDecimalValue(planDyn, "scheduleqty");
            scheduleQty = scheduleQty.add(planQty);
            writeBackModel.getPlanDetailList()
                .add(new PlanWriteBackOrderDetailModel(planDyn.getString("billno"), planQty, BigDecimal.ZERO));
        }
        writeBackModel.setScheduleQty(scheduleQty);
        // compareTo ignores scale, so a total of 0.00 also counts as zero.
        return scheduleQty.compareTo(BigDecimal.ZERO) == 0 ? null : writeBackModel;
    }

    /**
     * 数量减少反写：模型数量为负数，按订单顺序将产线分录的已排产未锁定数量转回未排产数量
     */
    public static void scheduleQtySubtractWriteBack(PlanWriteBackOrderContext context,
        PlanWriteBackOrderModel writeBackModel) {
        // The model quantity is negated: -8 means 8 to move back. A positive model quantity gives
        // a negative need, so every order is skipped.
        BigDecimal needWriteQty = writeBackModel.getScheduleQty().negate();
        for (Long orderId : getSortOrderIdByModel(context, writeBackModel)) {
            DynamicObject orderDyn = context.getOrderMap().get(orderId);
            // Orders not loaded into the context are skipped, and once the need reaches zero the
            // remaining orders are passed over.
            if (orderDyn == null || needWriteQty.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            BigDecimal orderWriteQty = BigDecimal.ZERO;
            // Only rows whose appointed or calculated line is the model's line take part.
            for (DynamicObject entryDyn : orderDyn.getDynamicObjectCollection("entryentity")) {
                if (!isLineEntry(entryDyn, writeBackModel.getScheduleLineId())) {
                    continue;
                }
                BigDecimal scheduledUnLockQty = getDynamicBigDecimalValue(entryDyn, "scheduledunlockqty");
                // Each row gives at most what it has: with 8 needed and rows holding 5 and 2, the
                // first moves 5 (need 3), the second 2 (need 1); rows at zero or below move
                // nothing.
                BigDecimal writeBackQty = needWriteQty.min(scheduledUnLockQty);
                if (writeBackQty.compareTo(BigDecimal.ZERO) > 0) {
                    entryDyn.set("scheduledunlockqty", scheduledUnLockQty.subtract(writeBackQty));
                    entryDyn.set("unscheduledqty",
                        getDynamicBigDecimalValue(entryDyn, "unscheduledqty").add(writeBackQty));
                    needWriteQty = needWriteQty.subtract(writeBackQty);
                    orderWriteQty = orderWriteQty.add(writeBackQty);
                }
            }
            // Only orders that moved something are queued for saving; their detail holds the moved
            // quantity as a negative before value.
            if (orderWriteQty.compareTo(BigDecimal.ZERO) > 0) {
                context.getSaveOrderList().add(orderDyn);
                writeBackModel.getOrderDetailList().add(
                    new PlanWriteBackOrderDetailModel(orderDyn.getString("billno"), orderWriteQty.negate(), BigDecimal.ZERO));
            }
        }
    }

    private static boolean isLineEntry(DynamicObject entryDyn, long lineId) {
        // A row counts if either line field matches.
        return entryDyn.getLong("appointline.id") == lineId || entryDyn.getLong("calcline.id") == lineId;
    }

    /**
     * 模型回写的待排产订单：自动排产为其订单；合并待排产需求为合并键相同的订单，按id排序，非源头订单在后
     */
    public static List<Long> getSortOrderIdByModel(PlanWriteBackOrderContext context,
        PlanWriteBackOrderModel writeBackModel) {
        // An auto model yields its own order even if that order was not loaded; the caller then
        // skips it.
        if (writeBackModel.getOrderId() != 0L) {
            return List.of(writeBackModel.getOrderId());
        }
        // Scans every loaded order for the merge key; false sorts before true, so with source
        // orders 10 and 20 and non-source order 30 the result is 10, 20, 30.
        return context.getOrderMap().values().stream()
            .filter(orderDyn -> StringUtils.equals(orderDyn.getString("mergekey"), writeBackModel.getMergeKey()))
            .sorted(Comparator.comparing((DynamicObject orderDyn) -> isNonSourceOrder(orderDyn))
                .thenComparing(orderDyn -> orderDyn.getLong("id")))
            .map(orderDyn -> orderDyn.getLong("id")).collect(Collectors.toList());
    }

    private static boolean isNonSourceOrder(DynamicObject orderDyn) {
        // An order is non-source when its datasource equals NONSOURCE's value.
        return StringUtils.equals(orderDyn.getString("datasource"), ManualOriginStatusEnum.NONSOURCE.getValue());
    }

    /**
     * 剩余数量生成非源头待排产订单：每个模型按其第一张计划的剩余数量生成一张订单，数量全部排入计划产线
     */
    public static void saveNonSourceOrder(List<PlanWriteBackOrderModel> writeBackModelList,
        Map<Long, BigDecimal> planQtyMap) {
        // One new order per model, built from the model's first plan; models from newModel always
        // hold at least one plan.
        List<DynamicObject> orders = new ArrayList<>(writeBackModelList.size());
        for (PlanWriteBackOrderModel writeBackModel : writeBackModelList) {
            DynamicObject planDyn = writeBackModel.getPlanDynList().get(0);
            // The quantity is looked up by the first plan's id and is zero if the map has no entry
            // for it.
            BigDecimal qty = planQtyMap.getOrDefault(planDyn.getLong("id"), BigDecimal.ZERO);
            DynamicObject orderDyn = BusinessDataServiceHelper.newDynamicObject(PlanWriteBackOrderContext.ORDER_ENTITY);
            orderDyn.set("billno", planDyn.getString("billno"));
            orderDyn.set("datasource", ManualOriginStatusEnum.NONSOURCE.getValue());
            orderDyn.set("mergekey", writeBackModel.getMergeKey());
            // Copies each merge field from its matching plan field, so the new order carries the
            // same values its merge key was built from.
            for (String mergeField : ManualScheduleHelper.getMergeDimension()) {
                String planField = ManualScheduleHelper.getPlanFieldByOrder(mergeField);
                if (StringUtils.isNotBlank(planField)) {
                    orderDyn.set(mergeField, planDyn.get(planField));
                }
            }
            orderDyn.set("orderqty", qty);
            DynamicObject lineDyn = writeBackModel.getScheduleLineId() == 0L ? null
                : BusinessDataServiceHelper.loadSingleFromCache(writeBackModel.getScheduleLineId(), "mpdm_workcentre");
            DynamicObjectCollection entryColl = orderDyn.getDynamicObjectCollection("entryentity");
            DynamicObject entryDyn = entryColl.addNew();
            entryDyn.set("appointline", lineDyn);
            entryDyn.set("calcline", lineDyn);
            // The whole quantity is assigned and scheduled-unlocked, with none unscheduled.
            entryDyn.set("assaginedqty", qty);
            entryDyn.set("unscheduledqty", BigDecimal.ZERO);
            entryDyn.set("scheduledunlockqty", qty);
            // The new order's detail records a positive quantity, unlike the negative ones from a
            // decrease.
            writeBackModel.getOrderDetailList()
                .add(new PlanWriteBackOrderDetailModel(orderDyn.getString("billno"), qty, BigDecimal.ZERO));
            orders.add(orderDyn);
        }
        // 经待排产订单保存操作计算排产状态
        OperationResult result = OperationServiceHelper.executeOperate("save", PlanWriteBackOrderContext.ORDER_ENTITY,
            orders.toArray(new DynamicObject[0]));
        // On failure the error messages become the exception text; the save still runs when the
        // model list is empty.
        if (!result.isSuccess()) {
            throw new KDBizException(SchedulePlanHelper.getErrDetail(result));
        }
    }

    public static BigDecimal getDynamicBigDecimalValue(DynamicObject dynamicObject, String field) {
        // Delegates the read and its handling of empty values to DynamicObjectUtils.
        return DynamicObjectUtils.getDynamicBigDecimalValue(dynamicObject, field);
    }

    /**
     * 引用字段的id，字段本身为id时取其值；为空时为0
     */
    public static long getDynamicObjectLongValue(DynamicObject dynamicObject, String field) {
        // A reference gives its "id", a number its long value, and anything else (null, a string
        // such as "12") gives 0.
        Object value = dynamicObject.get(field);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }
}
