package kd.taxc.tsate.common.ext.cloudcc.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import kd.taxc.tsate.common.ext.cloudcc.beans.UrlParams;

/**
 * cloudcc URL 参数拼接
 */
public class HttpUtils {

    /**
     * Query string without "?", in the fixed order Version, TimeStamp, SignatureNonce,
     * AccessKeyID, Signature; unset fields are left out, so the text signed (no Signature yet) is
     * the start of the text sent.
     */
    public static String buildUrlParams(UrlParams p) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        append(sb, "Version", p.getVersion());
        append(sb, "TimeStamp", p.getTimeStamp());
        append(sb, "SignatureNonce", p.getSignatureNonce());
        append(sb, "AccessKeyID", p.getAccessKeyID());
        append(sb, "Signature", p.getSignature());
        return sb.toString();
    }

    private static void append(StringBuilder sb, String name, String value) throws UnsupportedEncodingException {
        if (value == null) {
            return;
        }
        if (sb.length() > 0) {
            sb.append('&');
        }
        sb.append(name).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }
}
