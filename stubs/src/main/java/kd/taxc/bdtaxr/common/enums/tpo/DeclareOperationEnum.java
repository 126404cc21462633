// Stand-in for the sibling tax module's declaration operation enum.
package kd.taxc.bdtaxr.common.enums.tpo;

public enum DeclareOperationEnum {
    APPLY("apply"), DIRECTDECLARE("directdeclare"), DIRECTPAY("directpay"), PAY("pay");

    private final String code;

    DeclareOperationEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
