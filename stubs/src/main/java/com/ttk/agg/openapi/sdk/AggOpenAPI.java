// Stand-in for the qxy open-platform SDK: signs a JSON body (HMAC-SHA256) and POSTs it to apiHost + path.
package com.ttk.agg.openapi.sdk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;

public class AggOpenAPI {

    public static final String HEADER_APP_KEY = "X-Agg-AppKey";
    public static final String HEADER_TIMESTAMP = "X-Agg-Timestamp";
    public static final String HEADER_SIGN = "X-Agg-Sign";

    private final String apiHost;
    private final String appKey;
    private final String appSecret;

    public AggOpenAPI(String apiHost, String appKey, String appSecret) {
        this.apiHost = apiHost;
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    public String getApiHost() {
        return apiHost;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    /** Base64 HMAC-SHA256, keyed by the secret, of appKey, timestamp, path and body joined by newlines. */
    public static String sign(String appSecret, String appKey, String timestamp, String path, String body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String text = appKey + "\n" + timestamp + "\n" + path + "\n" + body;
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The reply as JSON; a transport failure or a reply that is not JSON gives {success: false, code, message}. */
    public JSONObject rest(String path, String jsonBody) {
        try {
            String timestamp = String.valueOf(System.currentTimeMillis());
            HttpURLConnection conn = (HttpURLConnection) new URL(apiHost + path).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty(HEADER_APP_KEY, appKey);
            conn.setRequestProperty(HEADER_TIMESTAMP, timestamp);
            conn.setRequestProperty(HEADER_SIGN, sign(appSecret, appKey, timestamp, path, jsonBody));
            try (OutputStream out = conn.getOutputStream()) {
                out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            String text = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
            try {
                JSONObject reply = JSON.parseObject(text);
                if (reply != null) {
                    return reply;
                }
            } catch (RuntimeException notJson) {
                // answered below
            }
            return error("HTTP_" + status, text);
        } catch (IOException | RuntimeException e) {
            return error("NETWORK_ERROR", e.toString());
        }
    }

    private static JSONObject error(String code, String message) {
        JSONObject reply = new JSONObject();
        reply.put("success", false);
        reply.put("code", code);
        reply.put("message", message);
        return reply;
    }
}
