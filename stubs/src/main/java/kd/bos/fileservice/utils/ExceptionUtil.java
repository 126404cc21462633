// Stand-in for the host file service's exception text helper.
package kd.bos.fileservice.utils;

import kd.bos.util.ExceptionUtils;

public class ExceptionUtil {

    public static String toString(Throwable e) {
        return ExceptionUtils.getExceptionStackTraceMessage(e);
    }
}
