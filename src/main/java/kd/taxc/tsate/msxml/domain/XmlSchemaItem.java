/*
 * Wraps one item element. Its field list is built once in the constructor, in document order,
 * while the item's own attributes are read live on each getter call.
 */
package kd.taxc.tsate.msxml.domain;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * Xml规则：XmlFileSchema.xml 中的一个 item 节点及其 field 列表
 */
public class XmlSchemaItem {

    private final Element item;

    private final List<XmlSchemaField> schemaFieldList = new ArrayList<>();

    XmlSchemaItem(Element item) {
        this.item = item;
        for (Element field : item.elements("field")) {
            schemaFieldList.add(new XmlSchemaField(field));
        }
    }

    public String getType() {
        return item.attributeValue("type");
    }

    /**
     * Package-private; XmlSchema uses it to match lookups by name.
     */
    String getName() {
        return item.attributeValue("name");
    }

    public String getClassType() {
        return item.attributeValue("classType");
    }

    public String getEntityId() {
        return item.attributeValue("entityId");
    }

    /**
     * Returns the internal list, and XmlSchema caches items, so changes to it are seen by every
     * later lookup.
     */
    public List<XmlSchemaField> getSchemaFieldList() {
        return schemaFieldList;
    }
}
