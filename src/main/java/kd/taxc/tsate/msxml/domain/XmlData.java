/*
 * Result of converting one XML node: whether it validated, the error text when it did not, and the
 * produced object. The flag is a boxed Boolean, so an unset flag reads as null.
 */
package kd.taxc.tsate.msxml.domain;

/**
 * Xml节点转换结果
 */
public class XmlData {

    private Boolean validated;

    private String errorDesc;

    private Object targetObject;

    public Boolean getValidated() {
        return validated;
    }

    public void setValidated(Boolean validated) {
        this.validated = validated;
    }

    public String getErrorDesc() {
        return errorDesc;
    }

    public void setErrorDesc(String errorDesc) {
        this.errorDesc = errorDesc;
    }

    public Object getTargetObject() {
        return targetObject;
    }

    public void setTargetObject(Object targetObject) {
        this.targetObject = targetObject;
    }
}
