/*
 * Renders a throwable's full printStackTrace output as a String, including causes and suppressed
 * exceptions.
 */
package kd.taxc.tsate.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {

    /**
     * The stack trace as text.
     */
    public static String toString(Throwable e) {
        // A null argument throws NullPointerException at printStackTrace.
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
