/*
 * Pairs channel field names with system field names through two getters; the pairs match those
 * VerificationCollectionForYzfImpl passes to VerificationDataHandle, except that nsqx here comes
 * from nsqxmc.
 */
package kd.taxc.tsate.msmessage.enums.sfzhdxz;

/**
 * 扣点税费种核定信息：渠道字段 -> 系统字段
 */
public enum SfzhdxxKdEunms {
    ZSXM("zsxmmc", "zsxm"),
    ZSPM("zspmmc", "zspm"),
    NSQX("nsqxmc", "nsqx"),
    LEVYTYPE("zsfsmc", "levytype"),
    YXQQ("yxqq", "yxqq"),
    YXQZ("yxqz", "yxqz");

    private final String channelField;
    private final String sysField;

    SfzhdxxKdEunms(String channelField, String sysField) {
        this.channelField = channelField;
        this.sysField = sysField;
    }

    public String getChannelField() {
        return channelField;
    }

    public String getSysField() {
        return sysField;
    }
}
