/*
 * Configures VerificationDataHandle to read rows from sfzxxDtos and rename six channel fields; the
 * shared handling then normalises the period and levy-type names.
 */
package kd.taxc.tsate.msmessage.collection.verification;

import kd.taxc.tsate.msmessage.collection.BaseHistoryCollection;

/**
 * 企享云企业信息（queryOrgInfo 的 sfzxxDtos）税费种核定数据转换
 */
public class VerificationCollectionForQxyImpl extends VerificationDataHandle implements BaseHistoryCollection {

    public VerificationCollectionForQxyImpl() {
        super("sfzxxDtos", new String[][]{{"zsxmMc", "zsxm"}, {"zspmMc", "zspm"}, {"nsqxMc", NSQX},
                {"zsfsMc", LEVYTYPE}, {"yxqq", "yxqq"}, {"yxqz", "yxqz"}});
    }
}
