package kd.taxc.tsate.msmessage.enums.szyh;

/**
 * 数字银行多税种申报结果的状态优先级：级别越小越优先，失败优先于处理中、未申报与成功
 */
public enum SzyhStatusPriorityEnums {
    FAIL(1, "3"),
    PROCESSING(2, "2"),
    INIT(3, "1"),
    SUCCESS(4, "4");

    private final Integer level;
    private final String code;

    SzyhStatusPriorityEnums(Integer level, String code) {
        this.level = level;
        this.code = code;
    }

    /**
     * The internal status code that wins at this level, "" for an unknown level.
     */
    public static String getStatusByLevel(Integer level) {
        for (SzyhStatusPriorityEnums value : values()) {
            if (value.level.equals(level)) {
                return value.code;
            }
        }
        return "";
    }
}
