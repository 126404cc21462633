// Stand-in for the tax data hub's micro-service API dispatcher (taxc/tdm MicroServiceApiDispatcher): performs the described HTTP request.
package host.services;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.io.IOUtils;

/**
 * Input {inputParams, apiNumber, caller, requestMapping: {url, method, headers, cookies, charset}}: sends inputParams as
 * a JSON body to url (inputParams of only "body" send that body: text as it is, a map as JSON) and replies {success: true, data: {result: reply text}}, or {success: false, message}.
 */
public class MicroServiceApiDispatcher {

    public static String executeTaxService(String json) {
        JSONObject in = JSON.parseObject(json);
        JSONObject mapping = in.getJSONObject("requestMapping");
        JSONObject reply = new JSONObject(true);
        try {
            Charset charset = Charset.forName(mapping.getString("charset"));
            HttpURLConnection con = (HttpURLConnection) new URL(mapping.getString("url")).openConnection();
            con.setRequestMethod(mapping.getString("method").toUpperCase());
            con.setConnectTimeout(10000);
            con.setReadTimeout(30000);
            con.setRequestProperty("Content-Type", "application/json;charset=" + charset.name());
            JSONObject headers = mapping.getJSONObject("headers");
            if (headers != null) {
                for (Map.Entry<String, Object> h : headers.entrySet()) {
                    con.setRequestProperty(h.getKey(), String.valueOf(h.getValue()));
                }
            }
            JSONObject cookies = mapping.getJSONObject("cookies");
            if (cookies != null && !cookies.isEmpty()) {
                StringBuilder c = new StringBuilder();
                for (Map.Entry<String, Object> e : cookies.entrySet()) {
                    c.append(c.length() == 0 ? "" : "; ").append(e.getKey()).append('=').append(e.getValue());
                }
                con.setRequestProperty("Cookie", c.toString());
            }
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                JSONObject params = in.getJSONObject("inputParams");
                Object body = params != null && params.size() == 1 && params.containsKey("body") ? params.get("body") : params;
                out.write((body instanceof String ? (String) body : JSON.toJSONString(body)).getBytes(charset));
            }
            int code = con.getResponseCode();
            InputStream body = code >= 400 ? con.getErrorStream() : con.getInputStream();
            String text = body == null ? "" : IOUtils.toString(body, charset);
            if (code >= 400) {
                reply.put("success", false);
                reply.put("message", "HTTP " + code + ": " + text);
            } else {
                JSONObject data = new JSONObject(true);
                data.put("result", text);
                reply.put("success", true);
                reply.put("data", data);
                reply.put("message", "");
            }
        } catch (IOException e) {
            reply.put("success", false);
            reply.put("message", e.toString());
        }
        return reply.toJSONString();
    }
}
