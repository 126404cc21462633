/*
 * Reads each attribute from its dom4j field element on every call, so values always match the
 * element as loaded. All values come back as raw strings; callers parse numbers such as maxLength,
 * regexes and date formats themselves.
 */
package kd.taxc.tsate.msxml.domain;

import org.dom4j.Element;

/**
 * Xml规则字段：XmlFileSchema.xml 中 item 下的一个 field 节点，各属性原样返回（未配置为 null）
 */
public class XmlSchemaField {

    private final Element field;

    /**
     * Package-private; XmlSchemaItem creates these while it reads an item element.
     */
    XmlSchemaField(Element field) {
        this.field = field;
    }

    public String getXmlField() {
        return field.attributeValue("xmlField");
    }

    public String getJavaField() {
        return field.attributeValue("javaField");
    }

    public String getDefaultValue() {
        return field.attributeValue("defaultValue");
    }

    public String getRefSchema() {
        return field.attributeValue("refSchema");
    }

    public String getFieldPath() {
        return field.attributeValue("fieldPath");
    }

    public String getMaxLength() {
        return field.attributeValue("maxLength");
    }

    public String getElementMustExist() {
        return field.attributeValue("elementMustExist");
    }

    public String getFormat() {
        return field.attributeValue("format");
    }

    public String getType() {
        return field.attributeValue("type");
    }

    public String getValidateRegex() {
        return field.attributeValue("validateRegex");
    }

    public String getDateFormat() {
        return field.attributeValue("dateFormat");
    }
}
