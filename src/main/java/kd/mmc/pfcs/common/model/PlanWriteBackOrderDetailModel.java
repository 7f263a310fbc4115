/*
 * One line of a write-back's change record: a plan's quantity before and after the change, or the
 * quantity an order took.
 */
package kd.mmc.pfcs.common.model;

import java.math.BigDecimal;

/**
 * @desc 排产计划回写待排产订单明细
 */
public class PlanWriteBackOrderDetailModel {
    // 单据编号
    private final String billNo;
    // 变更前数量
    private final BigDecimal beforeQty;
    // 变更后数量
    private final BigDecimal afterQty;

    public PlanWriteBackOrderDetailModel(String billNo, BigDecimal beforeQty, BigDecimal afterQty) {
        this.billNo = billNo;
        this.beforeQty = beforeQty;
        this.afterQty = afterQty;
    }

    @Override
    public String toString() {
        return billNo + ":" + beforeQty + "->" + afterQty;
    }
}
