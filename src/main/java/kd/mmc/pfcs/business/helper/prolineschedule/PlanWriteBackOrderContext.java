/*
 * The state of one write-back of schedule plans to pending-schedule orders (pfcs_unscheduleorder):
 * the plans grouped by order and line (auto) or by merge key and line (manual), the orders they
 * belong to, the write-back models, and the orders changed on the way, which it saves at the end.
 */
package kd.mmc.pfcs.business.helper.prolineschedule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pfcs.common.model.PlanWriteBackOrderModel;

/**
 * @desc 排产计划回写待排产订单上下文
 */
public class PlanWriteBackOrderContext {
    /**
     * Used only by logErrorChangeInfo.
     */
    private static final Log LOG = LogFactory.getLog(PlanWriteBackOrderContext.class);
    // 待排产订单
    public static final String ORDER_ENTITY = "pfcs_unscheduleorder";
    // 参数域id
    private final long paramId;
    // 上下文id
    private final long ctxId;
    // 操作编码
    private String operationKey;
    // 自动排产计划：待排产订单id -> 产线id -> 排产计划
    private final Map<Long, Map<Long, List<DynamicObject>>> autoPlanMap = new LinkedHashMap<>(16);
    // 合并待排产需求计划：合并键 -> 产线id -> 排产计划
    private final Map<String, Map<Long, List<DynamicObject>>> manualPlanMap = new LinkedHashMap<>(16);
    // 待排产订单id -> 待排产订单
    private final Map<Long, DynamicObject> orderMap = new LinkedHashMap<>(16);
    // 回写模型
    private final List<PlanWriteBackOrderModel> writeBackModelList = new ArrayList<>(16);
    // 需要保存的待排产订单
    private final List<DynamicObject> saveOrderList = new ArrayList<>(16);

    /**
     * The two ids are only written into the error log line.
     */
    public PlanWriteBackOrderContext(long paramId, long ctxId) {
        this.paramId = paramId;
        this.ctxId = ctxId;
    }

    /**
     * Only used in the error log; if never set, the log shows "null".
     */
    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    /**
     * 排产计划按待排产订单（或合并键）、产线分组
     */
    public void setPlanInfo(DynamicObject[] plans) {
        for (DynamicObject plan : plans) {
            long lineId = PlanWriteBackOrderHelper.getDynamicObjectLongValue(plan, "scheduleline");
            if (ManualScheduleHelper.isAutoPlan(plan)) {
                autoPlanMap.computeIfAbsent(plan.getLong("sourceorderid"), k -> new LinkedHashMap<>(8))
                    .computeIfAbsent(lineId, k -> new ArrayList<>(8)).add(plan);
            } else if (ManualScheduleHelper.isManualPlan(plan)) {
                // Manual plans are grouped by their stored mergekey, so that value must already be
                // set on the plan (MergeKeyHelper.calKeyStr sets it).
                manualPlanMap.computeIfAbsent(plan.getString("mergekey"), k -> new LinkedHashMap<>(8))
                    .computeIfAbsent(lineId, k -> new ArrayList<>(8)).add(plan);
            }
        }
    }

    /**
     * 加载自动排产计划的待排产订单（按id）与合并待排产需求计划的待排产订单（按合并键）
     */
    public void setOrderInfo() {
        // Must be called after setPlanInfo, since the queries use the group keys; with no plans of
        // a kind its query is skipped.
        List<DynamicObject> orders = new ArrayList<>(16);
        if (!autoPlanMap.isEmpty()) {
            orders.addAll(List.of(BusinessDataServiceHelper.load(ORDER_ENTITY, "",
                new QFilter[] {new QFilter("id", "in", autoPlanMap.keySet())})));
        }
        if (!manualPlanMap.isEmpty()) {
            orders.addAll(List.of(BusinessDataServiceHelper.load(ORDER_ENTITY, "",
                new QFilter[] {new QFilter("mergekey", "in", manualPlanMap.keySet())})));
        }
        // One order can be loaded by both queries; putIfAbsent keeps the first object, so every
        // model that touches that id changes the same instance.
        for (DynamicObject order : orders) {
            orderMap.putIfAbsent(order.getLong("id"), order);
        }
    }

    /**
     * The getters return the live collections, which PlanWriteBackOrderHelper fills and reads
     * directly.
     */
    public Map<Long, Map<Long, List<DynamicObject>>> getAutoPlanMap() {
        return autoPlanMap;
    }

    public Map<String, Map<Long, List<DynamicObject>>> getManualPlanMap() {
        return manualPlanMap;
    }

    public Map<Long, DynamicObject> getOrderMap() {
        return orderMap;
    }

    /**
     * Filled by PlanWriteBackOrderHelper's add methods, in group and then line order.
     */
    public List<PlanWriteBackOrderModel> getWriteBackModelList() {
        return writeBackModelList;
    }

    /**
     * An order is added once per model that moved quantity on it, so it can appear more than once.
     */
    public List<DynamicObject> getSaveOrderList() {
        return saveOrderList;
    }

    /**
     * 保存变更的待排产订单，每张订单保存一次
     */
    public void saveChangeOrder() {
        // Duplicates are removed by object identity, which is enough because orderMap hands out
        // one instance per id; the save order does not follow the list order.
        Set<DynamicObject> orders = Collections.newSetFromMap(new IdentityHashMap<>());
        orders.addAll(saveOrderList);
        if (!orders.isEmpty()) {
            SaveServiceHelper.save(orders.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Behaves the same as saveChangeOrder.
     */
    public void saveNewChangeOrder() {
        saveChangeOrder();
    }

    /**
     * 记录回写失败的变更信息
     */
    public void logErrorChangeInfo(PlanWriteBackOrderModel model) {
        // The plan and order detail lists are printed through
        // PlanWriteBackOrderDetailModel.toString as billno:before->after.
        LOG.error(String.format("paramId:%s ctxId:%s operation:%s order:%s mergekey:%s line:%s qty:%s plans:%s orders:%s",
            paramId, ctxId, operationKey, model.getOrderId(), model.getMergeKey(), model.getScheduleLineId(),
            model.getScheduleQty(), model.getPlanDetailList(), model.getOrderDetailList()));
    }
}
