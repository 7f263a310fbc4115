/*
 * Rules of the schedule plans that come from merged pending-schedule demand. A plan with a source
 * order belongs to that order (auto); a plan with no source order and datasource "C" was made from
 * merged demand (manual) and belongs to the orders of its merge key. The merge key is built from
 * the merge dimensions, each an order field with the plan field that holds the same value.
 */
package kd.mmc.pfcs.business.helper.prolineschedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * @desc 合并待排产需求排产辅助类
 */
public class ManualScheduleHelper {
    // 合并待排产需求生成的计划数据来源
    public static final String MANUAL_DATA_SOURCE = "C";

    // 合并维度：待排产订单字段 -> 排产计划字段
    private static final Map<String, String> MERGE_DIMENSION = new LinkedHashMap<>(8);

    static {
        MERGE_DIMENSION.put("material", "materiel");
        MERGE_DIMENSION.put("org", "productorg");
        MERGE_DIMENSION.put("unit", "unit");
    }

    /**
     * 过滤出由待排产订单生成的排产计划
     */
    public static DynamicObject[] filterSchedulePlanByDataSource(DynamicObject[] plans) {
        return filterSchedulePlanByDataSource(plans, false);
    }

    /**
     * 过滤出由待排产订单生成的排产计划，includeManual 为 true 时保留合并待排产需求生成的计划
     */
    public static DynamicObject[] filterSchedulePlanByDataSource(DynamicObject[] plans, boolean includeManual) {
        return Arrays.stream(plans).filter(plan -> isAutoPlan(plan) || includeManual && isManualPlan(plan))
            .toArray(DynamicObject[]::new);
    }

    public static boolean isAutoPlan(DynamicObject plan) {
        return plan.getLong("sourceorderid") != 0L;
    }

    public static boolean isManualPlan(DynamicObject plan) {
        return plan.getLong("sourceorderid") == 0L
            && StringUtils.equals(plan.getString("datasource"), MANUAL_DATA_SOURCE);
    }

    /**
     * 合并维度（待排产订单字段）
     */
    public static List<String> getMergeDimension() {
        return new ArrayList<>(MERGE_DIMENSION.keySet());
    }

    /**
     * 合并维度对应的排产计划字段，无对应字段时为空
     */
    public static String getPlanFieldByOrder(String orderField) {
        return MERGE_DIMENSION.getOrDefault(orderField, "");
    }
}
