/*
 * Converts dom4j elements with XmlSchemaUtils.convertXmlElementToObject under the schema group
 * "demo" and checks the results. An "order" element must become a Map holding trimmed text, a
 * Date, a BigDecimal, a list of line maps and a Buyer bean; a "setting" element must become a
 * DynamicObject. Each error case starts from a valid order built by the helpers, breaks one field,
 * and compares the exact error text, which begins with the element's path.
 */
package kd.taxc.tsate.msxml.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.msxml.domain.XmlData;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;

class XmlSchemaUtilsTest {

    /** Target bean of the schema item "buyer" in src/test/resources/XmlFileSchema.xml. */
    public static class Buyer {
        /**
         * There are no setters or constructor, so the converter has to set these private fields
         * itself; the test can read them because the class is nested, and level shows that "3" is
         * converted to the field's long type.
         */
        private String name;
        private long level;
    }

    private static XmlData convert(String name, String xml) throws Exception {
        return XmlSchemaUtils.convertXmlElementToObject("demo", name, DocumentHelper.parseText(xml).getRootElement());
    }

    /**
     * Values are spliced in without escaping, so arguments must not contain < or &; the Buyer part
     * never changes.
     */
    private static String order(String code, String date, String amount, String lines) {
        return "<Order><Code>" + code + "</Code><Date>" + date + "</Date><Amount>" + amount + "</Amount><Lines>" + lines
                + "</Lines><Buyer><Name>Li</Name><Level>3</Level></Buyer></Order>";
    }

    /**
     * Two Line elements, the most the schema accepts: sending LINES twice gives four and the count
     * error below.
     */
    private static final String LINES = "<Line><Qty>2</Qty></Line><Line><Qty>3</Qty></Line>";

    @Test
    @SuppressWarnings("unchecked")
    void elementBecomesMapWithListAndBean() throws Exception {
        // The code is padded with spaces and must come back trimmed as "A1".
        XmlData data = convert("order", order(" A1 ", "20230105", "12.50", LINES));
        assertTrue(data.getValidated(), data.getErrorDesc());
        Map<String, Object> map = (Map<String, Object>) data.getTargetObject();
        assertEquals("A1", map.get("code"));
        assertEquals(new SimpleDateFormat("yyyyMMdd").parse("20230105"), map.get("date"));
        assertEquals(new BigDecimal("12.50"), map.get("amount"));
        assertEquals("xml", map.get("source"));
        List<Map<String, Object>> lines = (List<Map<String, Object>>) map.get("lines");
        // The second line's Qty must be an Integer, since assertEquals boxes the expected 3 as
        // Integer.
        assertEquals(3, lines.get(1).get("qty"));
        Buyer buyer = (Buyer) map.get("buyer");
        assertEquals("Li", buyer.name);
        assertEquals(3L, buyer.level);
    }

    @Test
    void elementBecomesDynamicObject() throws Exception {
        XmlData data = convert("setting", "<Setting><Key>kd_proxy</Key><Value>127.0.0.1:1</Value></Setting>");
        DynamicObject obj = (DynamicObject) data.getTargetObject();
        assertEquals("kd_proxy", obj.getString("key"));
        assertEquals("127.0.0.1:1", obj.getString("value"));
    }

    @Test
    void dynamicObjectTakesANamedChildObject() throws Exception {
        XmlData data = convert("setting", "<Setting><Key>kd_proxy</Key><Buyer><Name>Li</Name></Buyer></Setting>");
        assertTrue(data.getValidated(), data.getErrorDesc());
        assertEquals("Li", ((Buyer) ((DynamicObject) data.getTargetObject()).get("buyer")).name);
    }

    @Test
    void badValuesGiveErrorWithElementPath() throws Exception {
        assertEquals("/Order/Amount值[12a]不是[BigDecimal]", convert("order", order("A1", "20230105", "12a", LINES)).getErrorDesc());
        // Only the second of two Line siblings is bad, so its path carries the index [2]; with a
        // single Line, as in the next case, the path has no index.
        assertEquals("/Order/Lines/Line[2]/Qty值[x]不是[int]",
                convert("order", order("A1", "20230105", "1", "<Line><Qty>2</Qty></Line><Line><Qty>x</Qty></Line>")).getErrorDesc());
        assertEquals("/Order/Lines/Line/Qty节点不存在", convert("order", order("A1", "20230105", "1", "<Line><No>1</No></Line>")).getErrorDesc());
        // February 30 does not exist, so a value that fits eight digits is still rejected.
        assertEquals("/Order/Date日期[20230230]必须符合[yyyyMMdd]格式", convert("order", order("A1", "20230230", "1", LINES)).getErrorDesc());
        assertEquals("/Order/Code必须符合[[A-Z0-9]+]", convert("order", order("a-1", "20230105", "1", LINES)).getErrorDesc());
        assertEquals("/Order/Code超过最大长度[6]", convert("order", order("ABCDEFG", "20230105", "1", LINES)).getErrorDesc());
        // A code of one space is reported as empty, so the value is trimmed before the emptiness
        // check.
        assertEquals("/Order/Code值不能为空", convert("order", order(" ", "20230105", "1", LINES)).getErrorDesc());
        XmlData tooMany = convert("order", order("A1", "20230105", "1", LINES + LINES));
        assertFalse(tooMany.getValidated());
        assertTrue(tooMany.getErrorDesc().endsWith("Line超过最大数量2"), tooMany.getErrorDesc());
        assertEquals("XmlFileSchema.xml cannot find name=nope", convert("nope", "<A/>").getErrorDesc());
    }
}
