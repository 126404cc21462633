/*
 * Pairs each DeclareTypeEnum with a data key string and gives lookups in both directions. Each
 * lookup is a linear scan of values() in declaration order that returns the first match or null.
 * Several constants share a key, so going from key to constant is not one-to-one.
 */
package kd.taxc.tsate.msmessage.service.qxy.constant;

import java.util.Arrays;
import java.util.Optional;

import kd.taxc.tsate.common.enums.DeclareTypeEnum;

public enum QxyBwTypeEnum {

    // zzsybnsr	yb_enc_str
    ZZSYBNSR(DeclareTypeEnum.ZZSYBNSR, "ybData"),
    //zzsxgmnsr	xgm_enc_str
    ZZSXGMNSR(DeclareTypeEnum.ZZSXGMNSR,"xgmData"),
    //sdsa	sdsa_enc_str
    QYSDSJB(DeclareTypeEnum.QYSDSJB,"sdsaData"),
    //yhs	yhs_enc_str
    YHS(DeclareTypeEnum.YHS,"yhsData"),
    //ccxwshb	ccxwshb_enc_str
    FCSCZTDSYS(DeclareTypeEnum.CCXWS_FCJTDSYS,"ccxwshbData"),
    //fcs	fcs_enc_str
    CCXWS_FCS(DeclareTypeEnum.CCXWS_FCS,"fcsData"),
    //cztds	cztds_enc_str
    CCXWS_TDS(DeclareTypeEnum.CCXWS_CZTDSYS,"cztdsData"),
    //企业会计准则下资产负债表/利润表
    FR0003(DeclareTypeEnum.FR0003,"cbData"),
    //企业会计准则下小企业资产负债表/利润表
    FR0001(DeclareTypeEnum.FR0001,"cbData"),

    FR0002(DeclareTypeEnum.FR0002,"cbData"),

    //一般纳税人月报汇总 ybhz_enc_str
    ZZSYBNSR_YBHZ(DeclareTypeEnum.ZZSYBNSR_YBHZ,"ybData"),

    //通用申报表
    QTSF_TYSBB(DeclareTypeEnum.QTSF_TYSBB,"ghjfData"),
    //非税收入通用申报表
    QTSF_FSSTYSBB(DeclareTypeEnum.QTSF_FSSTYSBB,"fssrTysbData"),


    //文化事业建设费
    WHSYJSF(DeclareTypeEnum.WHSYJSF,"whsyjsfData"),
    //环境保护税
    HBS(DeclareTypeEnum.TCEPT, "hbsData"),
    //消费税
    XFSJFJ(DeclareTypeEnum.XFSJFJ, "xfsData"),
    //残疾人就业保障金
    TOTF_CJRJYBZJ(DeclareTypeEnum.TOTF_CJRJYBZJ, "cbjData")

    ;
    private final DeclareTypeEnum declareType;
    private final String code;

    QxyBwTypeEnum(DeclareTypeEnum declareType, String code) {
        this.code = code;
        this.declareType = declareType;
    }

    public DeclareTypeEnum getDeclareType() {
        return declareType;
    }

    public String getCode() {
        return code;
    }
    /**
     * Each DeclareTypeEnum appears at most once in this enum, so the identity match is unique. A
     * declare type with no entry here, or null, gives null.
     */
    public static QxyBwTypeEnum valueOfDeclareType(DeclareTypeEnum declareType) {
        Optional<QxyBwTypeEnum> op = Arrays.stream(values())
                .filter(item -> item.declareType == declareType)
                .findFirst();
        return op.isPresent() ? op.get() : null;
    }

    /**
     * Because the first declared match wins, "cbData" always resolves to FR0003 and never to
     * FR0001 or FR0002. Likewise "ybData" resolves to ZZSYBNSR, not ZZSYBNSR_YBHZ. Reordering the
     * constants changes these results.
     */
    public static QxyBwTypeEnum valueOfQxyCode(String code) {
        Optional<QxyBwTypeEnum> op = Arrays.stream(values())
                .filter(item -> item.code.equals(code))
                .findFirst();
        return op.isPresent() ? op.get() : null;
    }

}
