package kd.taxc.tsate.msmessage.service.szyh;

import com.alibaba.fastjson.JSON;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.taxc.tsate.common.util.HttpUtil;
import kd.taxc.tsate.msmessage.service.AbstractIscRequest;

/**
 * cloudcc / szyh 请求：开关 szyh_isc_switch 为 on 时经集成云转发，否则直接 HTTP 请求；返回响应报文
 */
public class SzyhRequest extends AbstractIscRequest {

    private static final SzyhRequest INSTANCE = new SzyhRequest();

    private static final String ISC_SWITCH = "szyh_isc_switch";

    public static String doPost(String url, Map<String, String> headers, String body) {
        return text(INSTANCE.post(url, headers, body));
    }

    /**
     * The map goes as a JSON body.
     */
    public static String doPost(String url, Map<String, String> headers, Map<String, Object> body) {
        return text(INSTANCE.post(url, headers, body));
    }

    /**
     * The reply's bytes as received; through the dispatcher, the bytes of its reply text.
     */
    public static byte[] doPostByteMode(String url, Map<String, String> headers, Map<String, Object> body) {
        if (!INSTANCE.getIscSwitch()) {
            return HttpUtil.doPostBytes(url, headers, body);
        }
        String text = doPost(url, headers, body);
        return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }

    private static String text(Object response) {
        if (response == null || response instanceof String) {
            return (String) response;
        }
        return JSON.toJSONString(response);
    }

    @Override
    protected String name() {
        return "szyh";
    }

    @Override
    protected boolean getIscSwitch() {
        return querySwitch(ISC_SWITCH);
    }

    /**
     * The integration API code is the request path, e.g. "/submissionOfTaxMessage/dataSubmit".
     */
    @Override
    protected String resolveApiCode(String url, Map<String, String> headers, Map<String, Object> params) {
        return URI.create(url).getPath();
    }
}
