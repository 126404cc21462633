/*
 * Status codes returned by cloudcc result queries; each constant is a one-element array holding a
 * two-digit code.
 */
package kd.taxc.tsate.common.constant.cloudcc;

/**
 * cloudcc 申报结果查询返回的申报状态（DeclareStatusCode）与缴款状态（TaxStatusCode）
 */
public class CloudccMessageSendConstant {

    /**
     * 申报：未申报、申报中、申报成功、申报失败
     */
    public static final String[] INIT_STATUS = {"00"};
    public static final String[] WAIT_STATUS = {"01"};
    public static final String[] SUCCESS_STATUS = {"02"};
    public static final String[] FAIL_STATUS = {"03"};

    /**
     * 缴款：未缴款、缴款中、缴款成功、缴款失败、无需缴款（1元以下）
     */
    public static final String[] PAY_INIT_STATUS = {"10"};
    /**
     * Pay codes start with 1 and declare codes with 0, so the two sets never overlap.
     */
    public static final String[] PAY_WAIT_STATUS = {"11"};
    public static final String[] PAY_SUCCESS_STATUS = {"12"};
    public static final String[] PAY_FAIL_STATUS = {"13"};
    public static final String[] PAY_NOPAY_STATUS = {"14"};
}
