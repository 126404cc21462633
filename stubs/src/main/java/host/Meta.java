// Stand-in plumbing of the host platform: entity metadata read from class-path metadata/<entity>.properties.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Format: fields=a,b,c (order kept); ref.<field>=<entity>; entry.<name>=f1,f2; ref.<entry>.<field>=<entity>.
 * An entry row's entity is written "<entity>.<entry>". An entity without a file has no known fields.
 */
public final class Meta {

    private static final Map<String, Properties> CACHE = new ConcurrentHashMap<>();

    private Meta() {
    }

    private static Properties props(String entity) {
        return CACHE.computeIfAbsent(entity, e -> {
            Properties p = new Properties();
            InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + e + ".properties");
            if (in != null) {
                try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    p.load(r);
                } catch (IOException ex) {
                    throw new UncheckedIOException(ex);
                }
            }
            return p;
        });
    }

    /** Field names in order, entries included; empty when the entity is unknown. */
    public static List<String> fields(String entity) {
        List<String> out = new ArrayList<>();
        int dot = entity.indexOf('.');
        String list = dot < 0 ? props(entity).getProperty("fields")
                : props(entity.substring(0, dot)).getProperty("entry." + entity.substring(dot + 1));
        split(list, out);
        if (dot < 0) {
            for (String name : props(entity).stringPropertyNames()) {
                if (name.startsWith("entry.") && !out.contains(name.substring(6))) {
                    out.add(name.substring(6));
                }
            }
        }
        return out;
    }

    public static boolean isEntry(String entity, String field) {
        return entity != null && entity.indexOf('.') < 0 && props(entity).getProperty("entry." + field) != null;
    }

    /** The entity a reference field points to, or null. */
    public static String ref(String entity, String field) {
        if (entity == null) {
            return null;
        }
        int dot = entity.indexOf('.');
        return dot < 0 ? props(entity).getProperty("ref." + field)
                : props(entity.substring(0, dot)).getProperty("ref." + entity.substring(dot + 1) + "." + field);
    }

    private static void split(String list, List<String> out) {
        if (list == null) {
            return;
        }
        for (String f : list.split(",")) {
            if (!f.trim().isEmpty() && !out.contains(f.trim())) {
                out.add(f.trim());
            }
        }
    }
}
