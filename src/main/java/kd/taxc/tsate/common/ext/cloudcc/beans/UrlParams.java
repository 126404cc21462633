/*
 * Mutable holder of the common query parameters of a cloudcc request. Every field is a String that
 * stays null until set, and HttpUtils.buildUrlParams leaves null fields out of the query.
 */
package kd.taxc.tsate.common.ext.cloudcc.beans;

/**
 * cloudcc 请求的公共 URL 参数
 */
public class UrlParams {
    private String version;
    private String timeStamp;
    private String signatureNonce;
    private String accessKeyID;
    /**
     * Left null while the query to be signed is built, then set from Md5Utils.getSignature and
     * sent as the last parameter.
     */
    private String signature;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getSignatureNonce() {
        return signatureNonce;
    }

    public void setSignatureNonce(String signatureNonce) {
        this.signatureNonce = signatureNonce;
    }

    public String getAccessKeyID() {
        return accessKeyID;
    }

    public void setAccessKeyID(String accessKeyID) {
        this.accessKeyID = accessKeyID;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
