/*
 * Blocks an operation on any schedule plan whose datasource is "C" and whose sourceorderid is 0,
 * adding a message for each one that points to the scheduling workbench. The check is skipped
 * entirely when the option variable "fromWorkBench" is true. The lock and cancel-push operations
 * both register it.
 */
package kd.mmc.pfcs.opplugin.prolineschedule;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.mmc.pfcs.business.helper.prolineschedule.ManualScheduleHelper;

/**
 * 排程计划操作校验器
 */
public class SchedulePlanOpValidator extends AbstractValidator {

    @Override
    public void validate() {

        // 校验是否从工作台操作触发
        boolean fromWorkBench = this.getOption().<Boolean>tryGetVariableValue("fromWorkBench", new RefObject<>());
        if (fromWorkBench) {
            return;
        }
        // 校验是否来自合并待排产需求
        ExtendedDataEntity[] entities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : entities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String dataSource = dataEntity.getString("datasource");
            long sourceOrderId = dataEntity.getLong("sourceorderid");
            // Both conditions must hold, so a plan with datasource "C" that has a nonzero source
            // order passes.
            if (StringUtils.equals(dataSource, ManualScheduleHelper.MANUAL_DATA_SOURCE) && sourceOrderId == 0) {
                String msg = ResManager.loadKDString("该计划由合并待排产需求生成，当前操作涉及待排产订单的动态反写，请前往排产工作台进行处理。", "SchedulePlanOpValidator_0", "mmc-pfcs-opplugin",
                    new Object[0]);
                this.addErrorMessage(extendedDataEntity, msg);
            }
        }
    }

}
