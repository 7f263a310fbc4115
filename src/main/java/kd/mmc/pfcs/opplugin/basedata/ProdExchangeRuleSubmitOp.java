/*
 * Loads the before and after product fields of the replacement entries and registers
 * ProdExchangeRuleSubmitValidator, which reads those preloaded values while the operation runs.
 */
package kd.mmc.pfcs.opplugin.basedata;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mmc.pfcs.opplugin.basedata.validator.ProdExchangeRuleSubmitValidator;

/**
 * @Description 产品替换规则提交插件
 */
public class ProdExchangeRuleSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("entryentity.prepronum");// 替换前产品
        e.getFieldKeys().add("entryentity.afterpronum");// 替换后产品
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // A new validator instance is created on every operation run, so nothing is carried over
        // between runs.
        ProdExchangeRuleSubmitValidator validator = new ProdExchangeRuleSubmitValidator();
        e.addValidator(validator);
    }
}
