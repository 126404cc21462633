/*
 * Builds a comma-joined field list for an entity from a class-path properties file. The "fields"
 * property supplies the top-level fields, and each "entry.<name>" property adds the entry name
 * followed by its fields prefixed with that name.
 */
package kd.taxc.tsate.common.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.TreeSet;

import kd.bos.exception.KDBizException;

/**
 * Reads entity metadata (class-path resource metadata/&lt;entity&gt;.properties).
 */
public class MetadataUtil {

    /**
     * Every field of the entity, comma-joined, entries as "entry,entry.field".
     */
    public static String getAllFieldString(String entity) {
        Properties props = new Properties();
        // try-with-resources closes the stream. A missing resource and a read error both surface
        // as KDBizException.
        try (InputStream in = MetadataUtil.class.getClassLoader().getResourceAsStream("metadata/" + entity + ".properties")) {
            if (in == null) {
                throw new KDBizException("no metadata: " + entity);
            }
            // Read as UTF-8 because Properties.load on a raw InputStream would assume ISO-8859-1.
            props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        StringBuilder fields = new StringBuilder(props.getProperty("fields", "").trim());
        // Properties keeps no order, so the keys are sorted into a TreeSet to make the entry order
        // alphabetical and stable between calls.
        for (String key : new TreeSet<>(props.stringPropertyNames())) {
            if (key.startsWith("entry.")) {
                // substring(6) strips the six-character "entry." prefix. For example, key
                // entry.items with value "a, b" appends ",items,items.a,items.b".
                String entry = key.substring(6);
                fields.append(',').append(entry);
                for (String field : props.getProperty(key).split(",")) {
                    fields.append(',').append(entry).append('.').append(field.trim());
                }
            }
        }
        return fields.toString();
    }
}
