/*
 * Rejects the cancel-push of any schedule plan whose source bill type number is "mrp_planorder",
 * adding one error per such entity that names its bill number. Plans with no source bill type pass
 * unchecked.
 */
package kd.mmc.pfcs.opplugin.prolineschedule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class SchedulePlanCancelPushOpValidator extends AbstractValidator {


    @Override
    public void validate() {

        //校验来源单据类型是否为计划订单
        ExtendedDataEntity[] entities = this.getDataEntities();

        for (ExtendedDataEntity extendedDataEntity : entities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String billNo = dataEntity.getString("billno");
            DynamicObject sourcebilltype = dataEntity.getDynamicObject("sourcebilltype");
            // A plan without a source bill type cannot be a plan-order plan, so it is never
            // flagged.
            if (null == sourcebilltype) {
                continue;
            }
            String sourcebilltypeNumber = sourcebilltype.getString("number");
            if (StringUtils.equals(sourcebilltypeNumber, "mrp_planorder")) {
                // The bill number fills the placeholder in the message, so each failing plan
                // reports its own number.
                String msg = String.format(ResManager.loadKDString("排产计划%1$s的来源单据类型为”计划订单“不支持反投放。", "SchedulePlanCancelPushOpValidator_0", "mmc-pfcs-opplugin", new Object[]{billNo}));
                this.addErrorMessage(extendedDataEntity, msg);
            }
        }
    }

}
