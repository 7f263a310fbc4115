/*
 * The schedule-date check modes of the module's app parameter scheduledatevalidatetype. CANBEFORE
 * lets a plan be scheduled before today and FORCE rejects it; any other value only prompts.
 */
package kd.mmc.pfcs.common.enums;

/**
 * @desc 排产日期校验方式
 */
public enum ScheduleDateValidateTypeEnum {
    // 可在当前日期之前排产
    CANBEFORE("A"),
    // 强制校验
    FORCE("C");

    private final String value;

    ScheduleDateValidateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
