/*
 * Makes sure the before and after resource fields are loaded into each data entity, then adds an
 * ExChangeResourceValidator after the base class has registered its own validators, so that
 * validator can read both fields during the operation.
 */
package kd.mmc.pfcs.opplugin.basedata;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mmc.pfcs.opplugin.basedata.validator.ExChangeResourceValidator;

public class ExChangeResourceSaveAndSubmitOp extends AbstractOperationServicePlugIn{
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("afterresource");
        e.getFieldKeys().add("beforeresource");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        ExChangeResourceValidator validator = new ExChangeResourceValidator();
        e.addValidator(validator);
    }
}
