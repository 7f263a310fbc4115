/*
 * One write-back of schedule plans to pending-schedule orders: the plans of one order (or one merge
 * key) and one schedule line, the quantity to write back, and the change record of plans and
 * orders.
 */
package kd.mmc.pfcs.common.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @desc 排产计划回写待排产订单模型
 */
public class PlanWriteBackOrderModel {
    // 待排产订单id，合并待排产需求时为0
    private long orderId;
    // 合并键
    private String mergeKey;
    // 排产产线id
    private long scheduleLineId;
    // 回写数量
    private BigDecimal scheduleQty = BigDecimal.ZERO;
    // 排产计划
    private List<DynamicObject> planDynList = new ArrayList<>(10);
    // 排产计划变更明细
    private final List<PlanWriteBackOrderDetailModel> planDetailList = new ArrayList<>(10);
    // 待排产订单变更明细
    private final List<PlanWriteBackOrderDetailModel> orderDetailList = new ArrayList<>(10);

    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public String getMergeKey() {
        return mergeKey;
    }

    public void setMergeKey(String mergeKey) {
        this.mergeKey = mergeKey;
    }

    public long getScheduleLineId() {
        return scheduleLineId;
    }

    public void setScheduleLineId(long scheduleLineId) {
        this.scheduleLineId = scheduleLineId;
    }

    public BigDecimal getScheduleQty() {
        return scheduleQty;
    }

    public void setScheduleQty(BigDecimal scheduleQty) {
        this.scheduleQty = scheduleQty;
    }

    public List<DynamicObject> getPlanDynList() {
        return planDynList;
    }

    public void setPlanDynList(List<DynamicObject> planDynList) {
        this.planDynList = planDynList;
    }

    public List<PlanWriteBackOrderDetailModel> getPlanDetailList() {
        return planDetailList;
    }

    public List<PlanWriteBackOrderDetailModel> getOrderDetailList() {
        return orderDetailList;
    }

    /**
     * 排产计划编号
     */
    public List<String> getPlanNoList() {
        return planDynList.stream().map(planDyn -> planDyn.getString("billno")).collect(Collectors.toList());
    }
}
