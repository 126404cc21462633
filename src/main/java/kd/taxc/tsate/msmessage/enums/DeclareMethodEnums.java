/*
 * Translates the operation key of a web request into the name of a MessageSendService method;
 * getMethodNameByKey returns the method name of the constant whose key equals the argument. Some
 * keys share a method (sbjt and kkjt map to screenshot, wspz and sbbfile to downloadVoucher), so
 * that method must tell the cases apart from the vo.
 */
package kd.taxc.tsate.msmessage.enums;

import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

/**
 * web key 对应的通道服务方法（MessageSendService）
 */
public enum DeclareMethodEnums {
    DIRECTDECLARE("directdeclare", "sendMessage"),
    FASTPAY("fastpay", "paymentRequest"),
    VERIFY("verify", "verify"),
    SBJT("sbjt", "screenshot"),
    KKJT("kkjt", "screenshot"),
    WSPZ("wspz", "downloadVoucher"),
    SBBFILE("sbbfile", "downloadVoucher"),
    UNDO("undo", "undo"),
    SFZHDXX("sfzhdxx", "downloadVerification"),
    ADDSBQZSBBEAN("addsbqzsbbean", "addSbQzsbBean"),
    TBZT(ExecuteTypeEnums.TBZT.getKey(), "syncTaxStatus"),
    LSXZ(ExecuteTypeEnums.LSXZ.getKey(), "downloadHistory"),
    QCXZ(ExecuteTypeEnums.QCXZ.getKey(), "downloadQc"),
    SBSXXZ("sbsxxz", "downloadSbsxxz");

    private final String key;
    private final String methodName;

    DeclareMethodEnums(String key, String methodName) {
        this.key = key;
        this.methodName = methodName;
    }

    public String getKey() {
        return key;
    }

    /**
     * null for an unknown key.
     */
    public static String getMethodNameByKey(String key) {
        for (DeclareMethodEnums value : values()) {
            // key.equals(null) is false, so a null key falls through to null without throwing.
            if (value.key.equals(key)) {
                return value.methodName;
            }
        }
        return null;
    }
}
