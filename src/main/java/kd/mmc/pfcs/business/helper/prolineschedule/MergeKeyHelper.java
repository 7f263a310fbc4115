/*
 * Builds the merge key of a schedule plan from its merge-dimension fields: the values (a
 * reference's id) joined in the dimension order, which is the key its merged orders carry.
 */
package kd.mmc.pfcs.business.helper.prolineschedule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * @desc 合并键计算
 */
public class MergeKeyHelper {

    /**
     * 计算并设置排产计划的合并键
     */
    public static String calKeyStr(DynamicObject planDyn) {
        List<String> values = new ArrayList<>(8);
        for (String mergeField : ManualScheduleHelper.getMergeDimension()) {
            String planField = ManualScheduleHelper.getPlanFieldByOrder(mergeField);
            if (StringUtils.isNotBlank(planField)) {
                Object value = planDyn.get(planField);
                values.add(String.valueOf(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
            }
        }
        String mergeKey = String.join("_", values);
        planDyn.set("mergekey", mergeKey);
        return mergeKey;
    }
}
