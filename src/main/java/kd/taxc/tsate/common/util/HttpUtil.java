/*
 * Blocking HTTP client on HttpURLConnection shared by the public methods. doPost and doGet build
 * the URL and body, and request performs the call with JSON content type, timeouts and extra
 * headers. request returns the raw reply bytes or throws KDBizException on an I/O failure or a
 * status of 400 or above. text decodes replies as UTF-8, and each connection is disconnected
 * afterwards.
 */
package kd.taxc.tsate.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Plain HTTP calls; each returns the reply text, doPostBytes the reply's bytes.
 */
public class HttpUtil {
    private static final Log LOGGER = LogFactory.getLog(HttpUtil.class);
    /**
     * In milliseconds, so 60 s applies separately to connecting and to each read.
     */
    private static final int TIMEOUT = 60000;

    public static Object doPost(String url, Map<String, String> headers, String body) {
        return text(request("POST", url, headers, body));
    }

    /**
     * The map is sent as a JSON body.
     */
    public static Object doPost(String url, Map<String, String> headers, Map<String, Object> body) {
        return text(request("POST", url, headers, JsonUtil.toJson(body)));
    }

    public static byte[] doPostBytes(String url, Map<String, String> headers, Map<String, Object> body) {
        return request("POST", url, headers, JsonUtil.toJson(body));
    }

    /**
     * The map is sent as the query string.
     */
    public static Object doGet(String url, Map<String, String> headers, Map<String, Object> params) {
        StringBuilder fullUrl = new StringBuilder(url);
        if (params != null && !params.isEmpty()) {
            char sep = url.contains("?") ? '&' : '?';
            try {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    fullUrl.append(sep).append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(entry.getValue() == null ? "" : String.valueOf(entry.getValue()), "UTF-8"));
                    sep = '&';
                }
            } catch (UnsupportedEncodingException e) {
                throw new KDBizException(e.getMessage());
            }
        }
        return text(request("GET", fullUrl.toString(), headers, null));
    }

    private static byte[] request(String method, String url, Map<String, String> headers, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // Set before the caller's headers so that an entry "Content-Type" in the headers map
            // replaces it. GET requests carry it as well.
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            if (headers != null) {
                headers.forEach(conn::setRequestProperty);
            }
            // A null body writes no output, which is how doGet sends no body.
            if (body != null) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            // Statuses of 400 and above put the reply in the error stream, which can be null. read
            // then yields an empty array, so the message still builds.
            byte[] reply = read(code < 400 ? conn.getInputStream() : conn.getErrorStream());
            if (code >= 400) {
                // The exception message holds the status code and the reply text, for example 500
                // and the server's error body.
                throw new KDBizException(String.format(ResManager.loadKDString("请求失败，状态码%1$s：%2$s", "HttpUtil_0",
                        "taxc-tsate-mservice", new Object[0]), code, text(reply)));
            }
            return reply;
        } catch (IOException e) {
            LOGGER.error("HttpUtil " + method + " " + url, e);
            throw new KDBizException(e.getMessage());
        } finally {
            if (conn != null) {
                // Runs on success and on every failure path, after the streams have been closed.
                conn.disconnect();
            }
        }
    }

    private static String text(byte[] reply) {
        // Always decodes as UTF-8, whatever charset the server declares.
        return new String(reply, StandardCharsets.UTF_8);
    }

    private static byte[] read(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        // try-with-resources closes the given stream once it is fully read, in 4096-byte chunks.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = stream.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
