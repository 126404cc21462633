/*
 * Reads rows from data and renames only three fields, so each converted row holds zsxm, yxqq and
 * yxqz from the channel.
 */
package kd.taxc.tsate.msmessage.collection.verification;

import kd.taxc.tsate.msmessage.collection.BaseHistoryCollection;

/**
 * 数字银行采集认定信息（collectionResults 返回的 data 列表）转换
 */
public class VerificationCollectionForSzyhImpl extends VerificationDataHandle implements BaseHistoryCollection {

    public VerificationCollectionForSzyhImpl() {
        super("data", new String[][]{{"declareType", "zsxm"}, {"skssqq", "yxqq"}, {"skssqz", "yxqz"}});
    }
}
