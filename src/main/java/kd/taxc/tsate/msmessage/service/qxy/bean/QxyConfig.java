/*
 * Immutable holder for the API host, app key, app secret and two feature flags. All fields are
 * final and set only in the constructor, and QxyCfgHelper builds a fresh instance from
 * configuration on each call.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

/**
 * 企享云接入配置
 */
public class QxyConfig {

    private final String apiHost;
    private final String appKey;
    private final String appSecret;
    private final boolean directDeclare;
    private final boolean cbzldmConfig;

    public QxyConfig(String apiHost, String appKey, String appSecret, boolean directDeclare, boolean cbzldmConfig) {
        this.apiHost = apiHost;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.directDeclare = directDeclare;
        this.cbzldmConfig = cbzldmConfig;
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

    public boolean isDirectDeclare() {
        return directDeclare;
    }

    public boolean isCbzldmConfig() {
        return cbzldmConfig;
    }
}
