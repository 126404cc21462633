/*
 * Param view for declaration-items downloads: Key names the params with their Java types. getId
 * reads the record id from the recordid param, and getOrg renders the ORG param as text.
 * QxyMessageSendServiceImpl.fillSbsxxzParams writes Long values for the Long-typed keys.
 */
package kd.taxc.tsate.msmessage.domain;

/**
 * 申报事项下载参数
 */
public class SbsxxzMessageVo extends SBMessageBaseVo {

    public enum Key implements BaseMessageVo.IMapKey {
        TASK_CODE("task_code", String.class),
        DATASOURCE("datasource", String.class),
        NSRSBH("nsrsbh", String.class),
        ORG("org", Long.class),
        OPERATOR("operator", Long.class),
        OPERATTIME("operattime", Long.class),
        TASK_ID("task_id", Long.class);

        private final String key;
        private final Class type;

        Key(String key, Class type) {
            this.key = key;
            this.type = type;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public Class getType() {
            return type;
        }
    }

    /**
     * handler() copies only the params, so the record id is read from the web param recordid.
     */
    @Override
    public Long getId() {
        Object recordId = getParams().get("recordid");
        // A recordid that is not numeric makes Long.valueOf throw NumberFormatException.
        return recordId == null ? null : Long.valueOf(recordId.toString());
    }

    @Override
    public String getOrg() {
        return String.valueOf(getLong(Key.ORG));
    }
}
