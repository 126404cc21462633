/*
 * Loads the schema file once, lazily, and answers lookups by type and name with a linear scan in
 * file order, so the first matching item wins and a miss returns null.
 */
package kd.taxc.tsate.msxml.domain;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Xml规则定义：类路径资源 XmlFileSchema.xml，根节点下每个 item（属性 type, name, classType, entityId）含若干 field
 */
public class XmlSchema {

    private static final Log LOGGER = LogFactory.getLog(XmlSchema.class);

    private static final String SCHEMA_FILE = "XmlFileSchema.xml";

    /**
     * Null until the first lookup; set once after that.
     */
    private static List<XmlSchemaItem> items;

    public static XmlSchemaItem getXmlItemByName(String type, String name) {
        for (XmlSchemaItem item : getItems()) {
            if (Objects.equals(type, item.getType()) && Objects.equals(name, item.getName())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Synchronized so that concurrent first calls parse the file only once.
     */
    private static synchronized List<XmlSchemaItem> getItems() {
        if (items == null) {
            List<XmlSchemaItem> list = new ArrayList<>();
            try (InputStream in = XmlSchema.class.getClassLoader().getResourceAsStream(SCHEMA_FILE)) {
                if (in != null) {
                    for (Element item : new SAXReader().read(in).getRootElement().elements("item")) {
                        list.add(new XmlSchemaItem(item));
                    }
                }
            } catch (Exception e) {
                LOGGER.error(SCHEMA_FILE + " read fail", e);
            }
            // Assigned even after a missing file or a parse error, so the empty or partial list is
            // kept and the file is not read again.
            items = list;
        }
        return items;
    }
}
