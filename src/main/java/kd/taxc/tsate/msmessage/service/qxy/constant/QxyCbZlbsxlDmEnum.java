/*
 * Maps financial report declare types to a code plus a template code. FR0001 and FR0002 share a
 * code and differ only by template code "1" or "2". All three lookups scan values() in declaration
 * order and return the first match or null.
 */
package kd.taxc.tsate.msmessage.service.qxy.constant;

import java.util.Arrays;
import java.util.Optional;

import kd.taxc.tsate.common.enums.DeclareTypeEnum;

public enum QxyCbZlbsxlDmEnum {

    //企业会计准则下资产负债表/利润表
    FR0003(DeclareTypeEnum.FR0003, "ZL1001003","")
    //企业会计准则下小企业资产负债表/利润表
    , FR0001(DeclareTypeEnum.FR0001,"ZL1001001", "1")
    , FR0002(DeclareTypeEnum.FR0002, "ZL1001001", "2")
    //金融类企业
    , FR0004(DeclareTypeEnum.FR0004, "ZL1001002", "")
    ;
    private DeclareTypeEnum declareType;
    private String code;
    private String templateCode;


    QxyCbZlbsxlDmEnum(DeclareTypeEnum declareType, String code, String templateCode) {
        this.declareType = declareType;
        this.code = code;
        this.templateCode = templateCode;
    }

    public DeclareTypeEnum getDeclareType() {
        return declareType;
    }

    public String getCode() {
        return code;
    }

    public String getTemplateCode() {
        return templateCode;
    }

    public static QxyCbZlbsxlDmEnum valueOfDeclareType(DeclareTypeEnum declareType) {
        Optional<QxyCbZlbsxlDmEnum> op = Arrays.stream(values())
                .filter(item -> item.declareType == declareType)
                .findFirst();
        return op.isPresent() ? op.get() : null;
    }

    /**
     * For "ZL1001001" this always returns FR0001, because it is declared before FR0002. Telling
     * the two apart needs the template code as well.
     */
    public static QxyCbZlbsxlDmEnum valueOfQxyCode(String code) {
        Optional<QxyCbZlbsxlDmEnum> op = Arrays.stream(values())
                .filter(item -> item.code.equals(code))
                .findFirst();
        return op.isPresent() ? op.get() : null;
    }

    /**
     * Matches on the declare type's string code instead of the enum constant, for callers that
     * hold only the code. A null argument matches nothing and returns null.
     */
    public static QxyCbZlbsxlDmEnum valueOfDeclareType(String declareType) {
        Optional<QxyCbZlbsxlDmEnum> op = Arrays.stream(values())
                .filter(item -> item.declareType.getCode().equals(declareType))
                .findFirst();
        return op.isPresent() ? op.get() : null;
    }
}
