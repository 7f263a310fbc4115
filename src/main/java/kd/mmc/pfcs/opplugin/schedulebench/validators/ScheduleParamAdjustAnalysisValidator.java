/*
 * Rejects a save unless the proportion values of all analysisentry rows add up to exactly 100,
 * adding one error per failing data entity.
 */
package kd.mmc.pfcs.opplugin.schedulebench.validators;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ScheduleParamAdjustAnalysisValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynObj = dataEntity.getDataEntity();
            DynamicObjectCollection analysisEntry = dynObj.getDynamicObjectCollection("analysisentry");
            // Rows are summed as ints. An empty entry sums to 0 and three rows of 30 give 90, so
            // both fail.
            int sum = analysisEntry.stream().mapToInt(entryRow -> entryRow.getInt("proportion")).sum();
            if (sum != 100) {
                addErrorMessage(dataEntity, ResManager.loadKDString("分析参数的所有分析指标的权重设置之和需为100%", "ScheduleParamAdjustAnalysisValidator_0", "mmc-pfcs-plugin", new Object[]{}));
            }
        }
    }
}
