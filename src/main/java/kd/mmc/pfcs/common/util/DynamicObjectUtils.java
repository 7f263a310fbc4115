/*
 * Reads values from a DynamicObject with a zero in place of a missing value.
 */
package kd.mmc.pfcs.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectUtils {

    /**
     * The decimal value of the field, zero when it is empty.
     */
    public static BigDecimal getDynamicBigDecimalValue(DynamicObject dynamicObject, String field) {
        BigDecimal value = dynamicObject.getBigDecimal(field);
        return value == null ? BigDecimal.ZERO : value;
    }
}
