/*
 * Loads each entry's product and mutual-exclusion type and registers ProdMultxRuleSubmitValidator,
 * which acts only on submit and groups the entries by that exclusion type.
 */
package kd.mmc.pfcs.opplugin.basedata;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * @Description 互斥规则提交插件
 */
public class ProdMultxRuleSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("entryentity.objpronum");// 产品编码
        e.getFieldKeys().add("entryentity.objtype");// 互斥类型
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        ProdMultxRuleSubmitValidator validator = new ProdMultxRuleSubmitValidator();
        e.addValidator(validator);
    }
}
