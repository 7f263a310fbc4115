/*
 * The datasource of a pending-schedule order made for merged demand: a non-source order has no
 * source bill and takes the quantity that the source orders of its merge key cannot.
 */
package kd.mmc.pfcs.common.enums;

/**
 * @desc 合并待排产订单来源状态
 */
public enum ManualOriginStatusEnum {
    // 非源头订单
    NONSOURCE("B");

    private final String value;

    ManualOriginStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
