/*
 * Checks on save that each plan's scheduledate, compared with the time part ignored, is not before
 * today. The configured mode decides the outcome: CANBEFORE skips the check, FORCE adds an error
 * that blocks the save, and any other mode only adds an info message. Plans with no schedule date
 * are never flagged.
 */
package kd.mmc.pfcs.opplugin.prolineschedule;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.mmc.pfcs.business.helper.prolineschedule.SchedulePlanHelper;
import kd.mmc.pfcs.common.enums.ScheduleDateValidateTypeEnum;

/**
 * @desc 排产计划保存时检查排产日期不早于当前日期的校验器
 */
public class SchedulePlanSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        String scheduleDateValidateType = SchedulePlanHelper.getScheduleDateValidateType();
        if (StringUtils.equals(scheduleDateValidateType, ScheduleDateValidateTypeEnum.CANBEFORE.getValue())) {
            // 可在当前日期之前安排排产
            return;
        }
        // Both dates are passed through getShortData, so a plan dated earlier today still passes.
        Date currDate = SchedulePlanHelper.getShortData(new Date());
        ExtendedDataEntity[] entities = getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : entities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Date scheduleDate = dataEntity.getDate("scheduledate");
            if (null != scheduleDate) {
                scheduleDate = SchedulePlanHelper.getShortData(scheduleDate);
                if (currDate.compareTo(scheduleDate) > 0) {
                    String msg = ResManager.loadKDString("排产日期需要晚于或等于当前时间。", "SchedulePlanSaveValidator_0",
                        "mmc-pfcs-opplugin", new Object[] {});
                    // Only the FORCE mode reports the date as an error. Every other mode that
                    // reaches here records an info-level message and lets the save continue.
                    if (StringUtils.equals(scheduleDateValidateType, ScheduleDateValidateTypeEnum.FORCE.getValue())) {
                        // 强制校验，校验失败不允许保存
                        addErrorMessage(extendedDataEntity, msg);
                    } else {
                        // 仅提示，不阻止保存
                        addMessage(extendedDataEntity, msg, ErrorLevel.Info);
                    }
                }
            }
        }
    }
}
