/*
 * Builds a QxyConfig from CommonInfoUtil's configuration map on every getConfig call and keeps no
 * copy of its own.
 */
package kd.taxc.tsate.msmessage.service.qxy.helper;

import java.util.Map;

import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.msmessage.service.qxy.bean.QxyConfig;

import org.apache.commons.lang.StringUtils;

/**
 * 企享云配置，每次从参数设置读取
 */
public class QxyCfgHelper {

    /**
     * Configuration keys read by getConfig; the two flag keys are interpreted by isOn.
     */
    private static final String API_HOST = "qxy_api_host";
    private static final String APP_KEY = "qxy_app_key";
    private static final String APP_SECRET = "qxy_app_secret";
    private static final String DIRECT_DECLARE = "qxy_direct_declare";
    private static final String CBZLDM_CONFIG = "qxy_cbzldm_config";

    /**
     * Unset host, key and secret read as ""; the two flags hold for "true" or "1".
     */
    public static QxyConfig getConfig() {
        Map<String, String> config = CommonInfoUtil.getCommonConfigInfo();
        return new QxyConfig(StringUtils.defaultString(config.get(API_HOST)), StringUtils.defaultString(config.get(APP_KEY)),
                StringUtils.defaultString(config.get(APP_SECRET)), isOn(config.get(DIRECT_DECLARE)), isOn(config.get(CBZLDM_CONFIG)));
    }

    private static boolean isOn(String value) {
        // For example, "TRUE" and "1" give true, while "yes", "0" and null give false.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
