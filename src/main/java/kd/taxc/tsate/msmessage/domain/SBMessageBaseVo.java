/*
 * Carries the parameters of one declaration message as a mutable bean extending BaseMessageVo:
 * taxpayer and region, declaration and operation type, tax period, declaration payload, payment
 * flags, callback details and identifiers. Callers fill it through setters and read it back
 * through getters. The business-type getter falls back to the declaration type when no business
 * type is set. The tax-period start and end dates are copied on the way in and out, so the bean
 * and its callers never share those Date objects.
 */
package kd.taxc.tsate.msmessage.domain;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.taxc.tsate.common.util.EmptyCheckUtils;

/**
 * No field has an initializer, so every value, including the Boolean query flag and both lists, is
 * null until its setter is called.
 */
public class SBMessageBaseVo extends BaseMessageVo {
    /**
     * 纳税人识别号
     */
    private String nsrsbh;
    /**
     * 申报地区
     */
    private String sbdq;
    /**
     * 申报种类
     */
    private String type;
    /**
     * 业务类型
     */
    private String businessType;
    /**
     * 操作类型
     */
    private String operationType;
    /**
     * 税款所属起期
     */
    private Date skssqq;
    /**
     * 获取所属期，年份列表选择
     */
    private List<String> downLoadYears;
    /**
     * 税款所属止期
     */
    private Date skssqz;
    /**
     * 消息队列的唯一id
     */
    private String messageId;
    /**
     * 申报数据
     */
    private String sbData;
    /**
     * 缴款参数
     */
    private String payFlag;
    /**
     * 生产标识
     */
    private String prodFlag;

    //业务 ID
    private String businessId;
    //来源方
    private String transrc;
    //回调地址
    private String callbackUrl;
    /**
     * 授权码
     */
    private String authorizationCode;
    //报文队列id
    private Long id;
    /**
     * 应补(退)税额
     */
    private BigDecimal ybtse;

    //查询标识
    private Boolean isQuery;
    //获取截屏的类型
    private String screenshotType;
    //表单id
    private String formPkId;
    //申报日期
    private Date sbrq;
    //申报表版本
    private String declareVersion;
    private String orgName;
    private String nxqs;
    //缴款日期
    private Date payDate;
    //商户编码
    private String dataSource;
    //所属组织
    private String org;
    //商户
    private String name;
    private List<Long> relationIds;
    private List<String> forceCode;
    //凭证类型
    private String voucherType;

    public String getDeclareVersion() {
        return declareVersion;
    }

    public void setDeclareVersion(String declareVersion) {
        this.declareVersion = declareVersion;
    }

    /**
     * Returns businessType unless EmptyCheckUtils.isEmpty reports it empty, in which case it
     * returns type. For example, with businessType null and type "X" the result is "X"; with
     * businessType "Y" it is "Y". getType always returns the raw type.
     */
    public String getBusinessType() {
        if(EmptyCheckUtils.isEmpty(businessType)){
            return type;
        }
        return businessType;
    }

    /**
     * Storing a value that EmptyCheckUtils.isEmpty treats as empty makes getBusinessType report
     * type again.
     */
    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public List<String> getDownLoadYears() {
        return downLoadYears;
    }

    public void setDownLoadYears(List<String> downLoadYears) {
        this.downLoadYears = downLoadYears;
    }

    public String getNsrsbh() {
        return nsrsbh;
    }

    public String getSbdq() {
        return sbdq;
    }

    public String getType() {
        return type;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    public void setSbdq(String sbdq) {
        this.sbdq = sbdq;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    /**
     * Returns a copy, so a caller that mutates the returned Date leaves the stored period start
     * unchanged; an unset start gives null.
     */
    public Date getSkssqq() {
        if(skssqq != null){
            return (Date) skssqq.clone();
        }
        return null;
    }

    public Date getSkssqz() {
        if(skssqz != null){
            return (Date) skssqz.clone();
        }
        return null;
    }

    /**
     * Stores a copy, so later changes to the caller's Date do not shift the stored period start;
     * passing null clears the field.
     */
    public void setSkssqq(Date skssqq) {
        this.skssqq = skssqq == null ? null : (Date) skssqq.clone();
    }

    /**
     * Stores a copy of the period end, for the same reason as setSkssqq; null clears it.
     */
    public void setSkssqz(Date skssqz) {
        this.skssqz = skssqz == null ? null : (Date) skssqz.clone();
    }

    public String getSbData() {
        return sbData;
    }

    public void setSbData(String sbData) {
        this.sbData = sbData;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getPayFlag() {
        return payFlag;
    }

    public void setPayFlag(String payFlag) {
        this.payFlag = payFlag;
    }
    public String getProdFlag() {
        return prodFlag;
    }

    public void setProdFlag(String prodFlag) {
        this.prodFlag = prodFlag;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }
    public String getTransrc() {
        return transrc;
    }

    public void setTransrc(String transrc) {
        this.transrc = transrc;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }
    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public BigDecimal getYbtse() {
        return ybtse;
    }

    public void setYbtse(BigDecimal ybtse) {
        this.ybtse = ybtse;
    }

    /**
     * Because the flag is a Boolean wrapper, this returns null when it was never set, and unboxing
     * that result straight into a boolean throws NullPointerException. Under JavaBeans naming this
     * accessor pair defines a property called query, not isQuery.
     */
    public Boolean getQuery() {
        return isQuery;
    }

    public void setQuery(Boolean query) {
        isQuery = query;
    }

    public String getScreenshotType() {
        return screenshotType;
    }

    public void setScreenshotType(String screenshotType) {
        this.screenshotType = screenshotType;
    }

    public String getFormPkId() {
        return formPkId;
    }

    public void setFormPkId(String formPkId) {
        this.formPkId = formPkId;
    }

    private String sessionId;
    private String djxh;
    private String applicationId;
    private String qddm;
    private String qybdid;
    private String requestId;
    private String mainDataId;
    private String pzTypeName;
    public String getSessionId() {
        return sessionId;
    }
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
    public String getDjxh() {
        return djxh;
    }
    public void setDjxh(String djxh) {
        this.djxh = djxh;
    }
    public String getApplicationId() {
        return applicationId;
    }
    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }
    public String getQddm() {
        return qddm;
    }
    public void setQddm(String qddm) {
        this.qddm = qddm;
    }
    public String getQybdid() {
        return qybdid;
    }
    public void setQybdid(String qybdid) {
        this.qybdid = qybdid;
    }
    public String getRequestId() {
        return requestId;
    }
    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
    public String getOrgName() {
        return orgName;
    }
    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }
    public String getNxqs() {
        return nxqs;
    }
    public void setNxqs(String nxqs) {
        this.nxqs = nxqs;
    }

    /**
     * Unlike the tax-period dates, payDate is returned as the stored object itself, so a caller
     * that mutates it changes this bean's value.
     */
    public Date getPayDate() {
        return payDate;
    }

    public void setPayDate(Date payDate) {
        this.payDate = payDate;
    }

    public String getPzTypeName() {
        return pzTypeName;
    }

    public void setPzTypeName(String pzTypeName) {
        this.pzTypeName = pzTypeName;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    /**
     * The field is dataSource, but the accessors are getDatasource and setDatasource, so the
     * JavaBeans property name is datasource.
     */
    public String getDatasource() {
        return dataSource;
    }

    public void setDatasource(String datasource) {
        this.dataSource = datasource;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMainDataId() {
        return mainDataId;
    }

    public void setMainDataId(String mainDataId) {
        this.mainDataId = mainDataId;
    }

    /**
     * The list is returned as stored, so changes a caller makes to it are visible through this
     * bean.
     */
    public List<Long> getRelationIds() {
        return relationIds;
    }

    public void setRelationIds(List<Long> relationIds) {
        this.relationIds = relationIds;
    }

    /**
     * The field forceCode is exposed through getForceCodes and setForceCodes, so its JavaBeans
     * property name is forceCodes. The list is returned as stored.
     */
    public List<String> getForceCodes() {
        return forceCode;
    }

    public void setForceCodes(List<String> forceCode) {
        this.forceCode = forceCode;
    }
    public String getVoucherType() {
        return voucherType;
    }

    public void setVoucherType(String voucherType) {
        this.voucherType = voucherType;
    }

    public Date getSbrq() {
        return sbrq;
    }

    public void setSbrq(Date sbrq) {
        this.sbrq = sbrq;
    }
}
