/*
 * Reads rows from sfzhdxxList and renames six fields; nsqx is copied from the raw nsqx field,
 * which the shared enums may match as a code.
 */
package kd.taxc.tsate.msmessage.collection.verification;

import kd.taxc.tsate.msmessage.collection.BaseHistoryCollection;

/**
 * 云帐房税种核定信息（查询类型 2 的返回）转换
 */
public class VerificationCollectionForYzfImpl extends VerificationDataHandle implements BaseHistoryCollection {

    public VerificationCollectionForYzfImpl() {
        super("sfzhdxxList", new String[][]{{"zsxmmc", "zsxm"}, {"zspmmc", "zspm"}, {"nsqx", NSQX},
                {"zsfsmc", LEVYTYPE}, {"yxqq", "yxqq"}, {"yxqz", "yxqz"}});
    }
}
