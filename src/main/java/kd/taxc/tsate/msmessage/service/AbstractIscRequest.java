/*
 * Sends HTTP requests either directly through HttpUtil or, when the subclass's getIscSwitch
 * returns true, through the tdm MicroServiceApiDispatcher, which routes each call by an API
 * number. Subclasses supply the switch, the API code for a URL and a name. They may override
 * resolveParamsMap and resolveCookiesMap to shape the payload. On the routed path, invokeService
 * packs the params, API number, caller and a request mapping into one JSON payload, and handleRep
 * unwraps the "result" entry of the returned data. Switches and the proxy setting are read from
 * tsate_param_setting rows selected by their "key" column.
 */
package kd.taxc.tsate.msmessage.service;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.common.constant.RequestResult;
import kd.taxc.tsate.common.util.HttpUtil;

public abstract class AbstractIscRequest {

    private static final Log logger = LogFactory.getLog(AbstractIscRequest.class);

    private static final String KEY_PROXY = "kd_proxy";

    /**
     * When the call is routed, a body that parses as a JSON object is sent as a parsed object
     * under "body", and text that fails to parse is sent as the raw string. The direct path posts
     * the string unchanged.
     */
    public Object post(String url, Map<String, String> headers, String body) {
        if (getIscSwitch()) {
            Map<String, Object> paramMap = new HashMap<>();
            boolean checkJson = false;
            try {
                JSON.parseObject(body);
                checkJson = true;
            } catch (Exception e) {
                // ignore
            }
            if (checkJson) {
                paramMap.put("body", JSON.parseObject(body));
            } else {
                paramMap.put("body", body);
            }
            // invokeService applies resolveParamsMap again to the map this call produces, so an
            // override runs twice on the routed path. The same holds for the Map-based post and
            // for get.
            return invokeService(url, headers, resolveParamsMap(url, headers, paramMap));
        } else {
            return doHttpUtilPost(url, headers, body);
        }
    }

    protected abstract String name();

    protected Object doHttpUtilPost(String url, Map<String, String> headers, Object body) {
        // Only a String or a Map body is accepted. Anything else, including null, raises the
        // unsupported-parameter-type error.
        if (body instanceof String) {
            return HttpUtil.doPost(url, headers, (String) body);
        } else if (body instanceof Map) {
            return HttpUtil.doPost(url, headers, (Map<String, Object>) body);
        } else {
            throw new KDBizException(ResManager.loadKDString("集成云请求异常-不支持的参数类型", "AbstractIscRequest_0", "taxc-tsate-mservice"));
        }
    }

    protected Object doHttpUtilGet(String url, Map<String, String> headers, Object body) {
        // A GET takes only Map params, and a null or non-Map value raises the same
        // unsupported-type error.
        if (body instanceof Map) {
            return HttpUtil.doGet(url, headers, (Map<String, Object>) body);
        } else {
            throw new KDBizException(ResManager.loadKDString("集成云请求异常-不支持的参数类型", "AbstractIscRequest_0", "taxc-tsate-mservice"));
        }
    }

    public Object post(String url, Map<String, String> headers, Map<String, Object> params) {
        if (getIscSwitch()) {
            return invokeService(url, headers, resolveParamsMap(url, headers, params));
        } else {
            return doHttpUtilPost(url, headers, params);
        }
    }

    /**
     * When routed, a get goes through the same invokeService as post, so the request mapping it
     * sends says "post".
     */
    public Object get(String url, Map<String, String> headers, Map<String, Object> params) {
        if (getIscSwitch()) {
            return invokeService(url, headers, resolveParamsMap(url, headers, params));
        } else {
            return doHttpUtilGet(url, headers, params);
        }
    }

    protected abstract boolean getIscSwitch();

    protected boolean querySwitch(String key) {
        QFilter filter = new QFilter("key", "=", key);
        DynamicObject obj = QueryServiceHelper.queryOne("tsate_param_setting", "key,value", new QFilter[]{filter});
        // Only the exact stored value "on" turns a switch on. A missing row or any other value,
        // such as "ON", means off.
        return (obj != null && "on".equals(obj.getString("value")));
    }

    protected abstract String resolveApiCode(String url, Map<String, String> headers, Map<String, Object> params);

    /**
     * 默认直接返回参数，如有其他需求可以重写
     */
    public Map<String, Object> resolveParamsMap(String url, Map<String, String> headers, Map<String, Object> params) {
        return params;
    }

    protected Map<String, Object> resolveCookiesMap(String url, Map<String, String> headers, Map<String, Object> params) {
        return new HashMap<>(2);
    }

    protected String[] getProxy() {
        QFilter filter = new QFilter("key", "=", KEY_PROXY);
        DynamicObject obj = QueryServiceHelper.queryOne("tsate_param_setting", "key,value", new QFilter[]{filter});
        if (obj != null) {
            String proxyStr = obj.getString("value");
            // A value with no colon gives null, which leaves URLs unchanged, while "host:8080"
            // splits into {"host", "8080"}. If the value has more colons it splits into more
            // parts, and only the first two are used.
            if (proxyStr != null && proxyStr.contains(":")) {
                return proxyStr.split(":");
            }
        }
        return null;
    }
    
    public Object invokeService(String url, Map<String, String> headers, Map<String, Object> params) {
        Map<String, Object> inputParams = new HashMap<>(16);
        inputParams.put("inputParams", resolveParamsMap(url, headers, params));
        // The API code is resolved from the original params, not from the resolved map placed
        // under inputParams. A null code is logged and raised before anything is dispatched.
        String apiNumber = resolveApiCode(url, headers, params);
        if (apiNumber == null) {
            String message = ResManager.loadKDString("解析apiNumber为空，需要检查请求路径与集成云code映射关系:%1$s", "AbstractIscRequest_1", "taxc-tsate-mservice", url);
            logger.error(message);
            throw new KDBizException(message);
        }
        inputParams.put("apiNumber", apiNumber);
        // 调用方标识
        inputParams.put("caller", "taxc-tsate");
        inputParams.put("enableSingleApiNumber", true);

        // 集成云再走一遍生产代理
        url = dealIscProxyUrl(url);

        Map<String, Object> rq = new HashMap<>(16);
        rq.put("url", url);
        rq.put("method", "post");
        rq.put("headers", headers);
        rq.put("cookies", resolveCookiesMap(url, headers, params));
        rq.put("charset", StandardCharsets.UTF_8);
        inputParams.put("requestMapping", rq);

        String result = (String) DispatchServiceHelper.invokeBizService("taxc", "tdm", "MicroServiceApiDispatcher", "executeTaxService", new Object[]{SerializationUtils.toJsonString(inputParams)});
        RequestResult reqResult = SerializationUtils.fromJsonString(result, RequestResult.class);
        return handleRep(reqResult, apiNumber);
    }
    
    
    /**
     * Returns the "result" entry of the data map, which may itself be null. Data of any other
     * shape, or a map without "result", logs the whole response and returns null.
     */
    protected Object handleRep(RequestResult reqResult, String apiNumber) {
    	Object data = reqResult.getData();
    	if (data instanceof Map) {
    		Map map = (Map) data;
    		if (map.containsKey("result")) {
    			return map.get("result");
    		}
    	}
    	logger.error("集成云返回的格式不符合要求:" + JSON.toJSONString(reqResult));
    	return null;
    }
    
    private String dealIscProxyUrl(String url) {
        StringBuilder sb = new StringBuilder(url);
        String[] proxyInfo = getProxy();
        if (proxyInfo != null) {
            int indexOfProtocolEnd = url.indexOf("://");
            if (indexOfProtocolEnd != -1) {
                indexOfProtocolEnd += 3;
            } else {
                indexOfProtocolEnd = 0;
            }
            StringBuilder proxy = new StringBuilder();
            proxy.append(proxyInfo[0]).append(":").append(proxyInfo[1]);
            proxy.append("=>");
            sb.insert(indexOfProtocolEnd, proxy);
        }
        return sb.toString();
    }

}
