/*
 * Key gives the param name and expected Java type for each voucher-download value.
 * QxyMessageSendServiceImpl.fillSbpzParams fills these five keys, deriving sbqj as the month after
 * skssqz.
 */
package kd.taxc.tsate.msmessage.domain;

import java.util.Date;

/**
 * 申报凭证下载参数（企享云完税证明、申报表文件）
 */
public class SbpzMessageVo extends BaseMessageVo {

    public enum Key implements BaseMessageVo.IMapKey {
        SBQJ("sbqj", Date.class),
        SKSSQQ("skssqq", Date.class),
        SKSSQZ("skssqz", Date.class),
        TAXTYPE_NUMBER("taxtype_number", String.class),
        TYPENUMBER("typenumber", String.class);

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
}
