// Stand-in for the host platform's resource texts: the given text is the text (no bundles here).
package kd.bos.dataentity.resource;

public class ResManager {

    /** Without args the text comes back unchanged; with args they fill %s / %1$s. */
    public static String loadKDString(String text, String key, String project, Object... args) {
        if (args == null || args.length == 0 || text == null) {
            return text;
        }
        return String.format(text, args);
    }
}
