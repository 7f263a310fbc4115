/*
 * Schedule plan helpers: the base-unit quantity of a plan, the schedule-date check mode from the
 * module's app parameters, a date without its time, and the error text of an operation result.
 */
package kd.mmc.pfcs.business.helper.prolineschedule;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * @desc 排产计划辅助类
 */
public class SchedulePlanHelper {
    // 应用编码
    private static final String APP_ID = "pfcs";

    /**
     * 操作结果的错误信息
     */
    public static String getErrDetail(OperationResult result) {
        // Only error-level messages are kept, joined by CRLF; with none the result is an empty
        // string.
        return result.getMessages().stream().filter(OperationResult.Message::isError)
            .map(OperationResult.Message::getMessage).collect(Collectors.joining("\r\n"));
    }

    /**
     * 数量换算为目标单位数量，按目标单位精度舍入。换算率：同一单位为1，否则取该物料（或不区分物料）从源单位到目标单位的换算关系
     */
    public static BigDecimal getDesQtyConv(long materialId, long srcUnitId, BigDecimal srcQty, DynamicObject desUnit) {
        // A null quantity gives zero, with no rounding to the target precision.
        if (srcQty == null) {
            return BigDecimal.ZERO;
        }
        // A missing target unit is treated as id 0.
        long desUnitId = desUnit == null ? 0L : desUnit.getLong("id");
        BigDecimal desQty = srcQty;
        // Same unit skips the lookup; otherwise a material-specific conversion is tried before the
        // one with no material.
        if (srcUnitId != desUnitId) {
            DynamicObject unitConv = getUnitConv(materialId, srcUnitId, desUnitId);
            if (unitConv == null) {
                unitConv = getUnitConv(0L, srcUnitId, desUnitId);
            }
            // With no conversion or a zero denominator the quantity is left as is. Otherwise 10 ×
            // 1 / 3 gives 3.333… at 34 digits, and a target precision of 2 rounds it to 3.33.
            if (unitConv != null && unitConv.getBigDecimal("denominator").signum() != 0) {
                desQty = srcQty.multiply(unitConv.getBigDecimal("numerator"))
                    .divide(unitConv.getBigDecimal("denominator"), MathContext.DECIMAL128);
            }
        }
        // Without a target unit the result is not rounded.
        return desUnit == null ? desQty : desQty.setScale(desUnit.getInt("precision"), RoundingMode.HALF_UP);
    }

    private static DynamicObject getUnitConv(long materialId, long srcUnitId, long desUnitId) {
        // Material 0 becomes a filter on a null material, which selects the conversion that does
        // not depend on material.
        QFilter filter = new QFilter("material", "=", materialId == 0L ? null : materialId)
            .and("fromunit", "=", srcUnitId).and("tounit", "=", desUnitId);
        return QueryServiceHelper.queryOne("bd_measureunitconv", "numerator, denominator", filter.toArray());
    }

    /**
     * 排产日期校验方式（应用参数）
     */
    public static String getScheduleDateValidateType() {
        // Read from the cached app parameters; a missing value gives null, and any other value its
        // toString.
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(APP_ID).get("scheduledatevalidatetype");
        return value == null ? null : value.toString();
    }

    /**
     * 去掉时分秒的日期
     */
    public static Date getShortData(Date date) {
        // Uses the default time zone, so the result is midnight local time; a null date makes
        // setTime throw.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
