/*
 * Loads the capacity entry fields that ProductCapacityDefSubmitValidator compares within a shared
 * line group and registers that validator for the operation.
 */
package kd.mmc.pfcs.opplugin.basedata;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * description: 产能定义提交插件
 */
public class ProductCapacityDefSubmitOp extends AbstractOperationServicePlugIn {

    /**
     * The shared line group is the grouping key, and the other seven fields must match across the
     * rows of one group, so each of them is listed here for the validator to read.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("entryentity.productionorg");// 生产组织
        e.getFieldKeys().add("entryentity.lineqty");// 产线数量
        e.getFieldKeys().add("entryentity.shiftwork");// 班制
        e.getFieldKeys().add("entryentity.dayhours");// 日工时（小时）
        e.getFieldKeys().add("entryentity.sharedlinecell");// 共线组
        e.getFieldKeys().add("entryentity.calendar");// 生产日历
        e.getFieldKeys().add("entryentity.effectivedate");// 生效日期
        e.getFieldKeys().add("entryentity.expirydate");// 失效日期
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        ProductCapacityDefSubmitValidator validator = new ProductCapacityDefSubmitValidator();
        e.addValidator(validator);
    }
}
