/*
 * Maps each DeclareTypeEnum to a remote code and supports reverse lookup by code. Every lookup
 * scans values() in declaration order and returns the first match or null. The codes overlap those
 * in QxyPzlDmEnum, but this enum takes no account of the tax period.
 */
package kd.taxc.tsate.msmessage.service.qxy.constant;

import java.util.Arrays;
import java.util.Optional;

import kd.taxc.tsate.common.enums.DeclareTypeEnum;

public enum QxyTaxTypeEnum {
    //一般纳税人申报
    ZZSYBNSR(DeclareTypeEnum.ZZSYBNSR, "BDA0610606")
    //小规模纳税人申报
    , ZZSXGMNSR(DeclareTypeEnum.ZZSXGMNSR,"BDA0610611")
    //企业(所得税)月（季）度预缴纳税申报（A类）
    , QYSDSJB(DeclareTypeEnum.QYSDSJB,"BDA0611159")
    //印花税
    , YHS(DeclareTypeEnum.YHS,"BDA0610794")
    //房产税
    , CCXWS_FCS(DeclareTypeEnum.CCXWS_FCS,"BDA0610791")
    //城镇土地使用税
    , CCXWS_TDS(DeclareTypeEnum.CCXWS_CZTDSYS,"BDA0610790")
    , FCSCZTDSYS(DeclareTypeEnum.CCXWS_FCJTDSYS,"BDA0000000")
    , FR0003(DeclareTypeEnum.FR0003,"cbData")
    , FR0001(DeclareTypeEnum.FR0001,"cbData")
    , FR0002(DeclareTypeEnum.FR0002,"cbData")
    //一般纳税人月报汇总
    , ZZSYBNSR_YBHZ(DeclareTypeEnum.ZZSYBNSR_YBHZ,"BDA0610606")

    //非税收入通用申报表
    , QTSF_FSSTYSBB(DeclareTypeEnum.QTSF_FSSTYSBB,"BDA0611054")
    //通用申报表
    , QTSF_TYSBB(DeclareTypeEnum.QTSF_TYSBB,"BDA0610100")
    //文化事业建设费
    , WHSYJSF(DeclareTypeEnum.WHSYJSF,"BDA0610334")
    //环境保护税
    , HBS(DeclareTypeEnum.TCEPT,"BDA0610980")
    //残疾人就业保障金
    , TOTF_CJRJYBZJ(DeclareTypeEnum.TOTF_CJRJYBZJ,"BDA0610857")
    //消费税及附加
    , XFSJFJ(DeclareTypeEnum.XFSJFJ,"BDA0611111")

    ;
    /**
     * Each DeclareTypeEnum appears once in this enum, so the identity comparison in
     * valueOfDeclareType finds at most one constant.
     */
    private final DeclareTypeEnum declareType;
    private final String qxyCode;

    QxyTaxTypeEnum(DeclareTypeEnum declareType, String code){
        this.qxyCode = code;
        this.declareType = declareType;
    }

    public DeclareTypeEnum getDeclareType() {
        return declareType;
    }

    public String getQxyCode() {
        return qxyCode;
    }

    /**
     * If DeclareTypeEnum.valueOfCode yields null, every constant fails the identity check against
     * null, so the result is null.
     */
    public static QxyTaxTypeEnum valueOfDeclareTypeCode(String declareTypeCode) {
        DeclareTypeEnum declareType = DeclareTypeEnum.valueOfCode(declareTypeCode);
        return valueOfDeclareType(declareType);
    }

    public static QxyTaxTypeEnum valueOfDeclareType(DeclareTypeEnum declareType) {
        Optional<QxyTaxTypeEnum> op = Arrays.stream(values())
                .filter(item -> item.declareType == declareType)
                .findFirst();
        return op.isPresent() ? op.get() : null;
    }

    /**
     * A code shared by several constants resolves to the first one declared. For example,
     * "BDA0610606" gives ZZSYBNSR rather than ZZSYBNSR_YBHZ, and "cbData" gives FR0003. A null
     * code matches nothing and returns null.
     */
    public static QxyTaxTypeEnum valueOfQxyCode(String code) {
        Optional<QxyTaxTypeEnum> op = Arrays.stream(values())
                .filter(item -> item.qxyCode.equals(code))
                .findFirst();
        return op.isPresent() ? op.get() : null;
    }
}
