/*
 * Chooses the remote code for a declaration from its declare type code and, for some types, the
 * length of the tax period. Each constant lists the template type codes it accepts, its related
 * DeclareTaxType values, the remote code, and an optional list of allowed periods, where null
 * means any period. Date-based lookups turn the dates into a period string through
 * DateUtils.getTaxLimit and then call getByTaxLimitAndTaxTypeCode, which scans the constants in
 * declaration order. The two financial report codes are the entries of QxyApiConstant.CB_TYPES.
 */
package kd.taxc.tsate.msmessage.service.qxy.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.TaxPeriodType;
import kd.taxc.tsate.common.util.DateUtils;

public enum QxyPzlDmEnum {

    //一般纳税人申报
    ZZSYBNSR(Collections.singletonList(DeclareTypeEnum.ZZSYBNSR.getCode()), Collections.singletonList(DeclareTaxType.ZZS), "BDA0610606", null)
    //一般纳税人月报汇总申报
    , ZZSYBNSR_YBHZ(Collections.singletonList(DeclareTypeEnum.ZZSYBNSR_YBHZ.getCode()), Collections.singletonList(DeclareTaxType.ZZS), "BDA0610606", null)
    //小规模纳税人申报
    , ZZSXGMNSR(Collections.singletonList(DeclareTypeEnum.ZZSXGMNSR.getCode()), Collections.singletonList(DeclareTaxType.ZZS), "BDA0610611", null)
    //企业(所得税)月（季）度预缴纳税申报（A类）
    , QYSDSJB(Collections.singletonList(DeclareTypeEnum.QYSDSJB.getCode()), Collections.singletonList(DeclareTaxType.QYSDS), "BDA0611159", null)
    //印花税
    , YHS(Collections.singletonList(DeclareTypeEnum.YHS.getCode()), Collections.singletonList(DeclareTaxType.YHS), "BDA0610794", null)
    //房产税
    , FCS(Arrays.asList(DeclareTaxType.FCS.getBaseTaxCode(), DeclareTypeEnum.CCXWS_FCS.getCode()), Collections.singletonList(DeclareTaxType.FCS), "BDA0610791", null)
    //城镇土地使用税
    , CZTDSYS(Arrays.asList(DeclareTaxType.CZTDSYS.getBaseTaxCode(), DeclareTypeEnum.CCXWS_CZTDSYS.getCode()), Collections.singletonList(DeclareTaxType.CZTDSYS), "BDA0610790", null)
    //财务报表月（季）报
    , CB_YB(Arrays.asList(DeclareTypeEnum.FR0001.getCode(), DeclareTypeEnum.FR0002.getCode(), DeclareTypeEnum.FR0003.getCode(), DeclareTypeEnum.FR0004.getCode(), DeclareTypeEnum.FR0011.getCode()), null, "CWBBSB", Arrays.asList("month", "season"))
    //财务报表年报
    , CB_NB(Arrays.asList(DeclareTypeEnum.FR0001.getCode(), DeclareTypeEnum.FR0002.getCode(), DeclareTypeEnum.FR0003.getCode(), DeclareTypeEnum.FR0004.getCode(), DeclareTypeEnum.FR0011.getCode()), null, "CWBBNDSB", Collections.singletonList("year"))
    //非税收入通用申报表
    , QTSF_FSSTYSBB(Collections.singletonList(DeclareTypeEnum.QTSF_FSSTYSBB.getCode()), Collections.singletonList(DeclareTaxType.CZLJCLF), "BDA0611054", null)
    //通用申报表
    , QTSF_TYSBB(Collections.singletonList(DeclareTypeEnum.QTSF_TYSBB.getCode()), Arrays.asList(DeclareTaxType.GHJF, DeclareTaxType.GHCBJ, DeclareTaxType.SLJSJJ), "BDA0610100", null)
    //文化事业建设费
    , WHSYJSF(Collections.singletonList(DeclareTypeEnum.WHSYJSF.getCode()), Collections.singletonList(DeclareTaxType.WHSYJSF), "BDA0610334", null)
    //消费税及附加
    , XFSJFJ(Collections.singletonList(DeclareTypeEnum.XFSJFJ.getCode()), Collections.singletonList(DeclareTaxType.XFS), "BDA0611111", Arrays.asList("month", "season"))
    //残疾人就业保障金
    , TOTF_CJRJYBZJ(Collections.singletonList(DeclareTypeEnum.TOTF_CJRJYBZJ.getCode()), Collections.singletonList(DeclareTaxType.CJRJYBZJ), "BDA0610857", null)
    //环境保护税
    , HBS(Collections.singletonList(DeclareTypeEnum.TCEPT.getCode()), Collections.singletonList(DeclareTaxType.HBS), "BDA0610980", null)
    ;

    /**
     * Some entries accept two codes. For example, FCS takes both the base tax code of
     * DeclareTaxType.FCS and the CCXWS_FCS declare type code, so either one reaches the same
     * remote code.
     */
    private final List<String> templateTypes;
    /**
     * This is null for CB_YB and CB_NB, so callers of getTaxTypes must handle null.
     */
    private final List<DeclareTaxType> taxTypes;
    private final String qxyCode;
    private final List<String> taxLimits;

    QxyPzlDmEnum(List<String> templateTypes, List<DeclareTaxType> taxTypes, String qxyCode, List<String> taxLimits) {

        this.templateTypes = templateTypes;
        this.taxTypes = taxTypes;
        this.qxyCode = qxyCode;
        this.taxLimits = taxLimits;
    }

    public List<String> getTemplateTypes() {
        return templateTypes;
    }

    public List<DeclareTaxType> getTaxTypes() {
        return taxTypes;
    }

    public String getQxyCode() {
        return qxyCode;
    }

    public List<String> getTaxLimits() {
        return taxLimits;
    }

    /**
     * Returns an empty string instead of null when no constant matches, for example an XFSJFJ code
     * with a "year" period.
     */
    public static String getQxyCodeBySsqAndTaxTypeCode(String declareTypeCode, Date skssqq, Date skssqz) {
        QxyPzlDmEnum qxyPzlDmEnum = getBySsqAndTaxTypeCode(declareTypeCode, skssqq, skssqz);
        if (qxyPzlDmEnum == null) return "";
        return qxyPzlDmEnum.getQxyCode();
    }

    public static QxyPzlDmEnum getBySsqAndTaxTypeCode(String declareTypeCode, Date skssqq, Date skssqz) {
        String taxLimit = DateUtils.getTaxLimit(skssqq, skssqz);
        return getByTaxLimitAndTaxTypeCode(declareTypeCode, taxLimit);
    }

    /**
     * A constant whose template types contain the code but whose period list lacks the period is
     * skipped, and the scan goes on. This is how the financial reports split: an FR0001 code with
     * "month" stops at CB_YB (CWBBSB), while with "year" it passes CB_YB and stops at CB_NB
     * (CWBBNDSB). A constant with a null period list returns at once whatever the period, so when
     * codes overlap, the order of constants decides the outcome.
     */
    public static QxyPzlDmEnum getByTaxLimitAndTaxTypeCode(String declareTypeCode, String taxLimit) {
        for (QxyPzlDmEnum dmEnum : values()) {
            if (dmEnum.getTemplateTypes().contains(declareTypeCode)) {
                // 按照期限匹配
                List<String> taxLimits = dmEnum.getTaxLimits();
                if (taxLimits == null) return dmEnum;
                if (taxLimits.contains(taxLimit)) {
                    return dmEnum;
                }
            }
        }
        return null;
    }

    /**
     * Converts the period enum to its code and delegates. A null argument throws
     * NullPointerException.
     */
    public static QxyPzlDmEnum getByTaxLimitAndTaxTypeCode(String declareTypeCode, TaxPeriodType taxLimit) {
        return getByTaxLimitAndTaxTypeCode(declareTypeCode, taxLimit.getCode());
    }

}
