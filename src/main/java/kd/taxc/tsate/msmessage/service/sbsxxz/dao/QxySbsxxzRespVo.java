/*
 * Mutable bean for one matter row. Every field is a string except state and paystate, which are
 * int and stay 0 unless set. Dates, amounts and file URLs are kept as the text received, with no
 * parsing or checking.
 */
package kd.taxc.tsate.msmessage.service.sbsxxz.dao;

/**
 * 企享云申报事项（queryTaskTaxInfo 的 data.detail 行）
 */
public class QxySbsxxzRespVo extends SbsxxzBaseRespVo {

    /** 凭证种类代码 */
    private String yzpzzlDm;
    /** 征收品目名称 */
    private String zspmMc;
    /** 申报事项名称 */
    private String taxProjectName;
    /** 所属期起 */
    private String fromDate;
    /** 所属期止 */
    private String toDate;
    /** 申报期限 */
    private String endDate;
    /** 申报日期 */
    private String voucherDate;
    /** 本期应补（退）税额 */
    private String bqybtseSj;
    /** 当期应申报文件url */
    private String dqysb;
    /** 期初申报文件url */
    private String qcSbOssUrl;
    /** 期初缴款文件url */
    private String qcJkOssUrl;
    /** 申报状态 */
    private int state;
    /** 缴款状态 */
    private int paystate;

    public String getYzpzzlDm() {
        return yzpzzlDm;
    }

    public void setYzpzzlDm(String yzpzzlDm) {
        this.yzpzzlDm = yzpzzlDm;
    }

    public String getZspmMc() {
        return zspmMc;
    }

    public void setZspmMc(String zspmMc) {
        this.zspmMc = zspmMc;
    }

    public String getTaxProjectName() {
        return taxProjectName;
    }

    public void setTaxProjectName(String taxProjectName) {
        this.taxProjectName = taxProjectName;
    }

    /**
     * The period start is returned as received text; no date conversion happens here.
     */
    public String getFromDate() {
        return fromDate;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate;
    }

    /**
     * The period end is text as well, just like fromDate.
     */
    public String getToDate() {
        return toDate;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getVoucherDate() {
        return voucherDate;
    }

    public void setVoucherDate(String voucherDate) {
        this.voucherDate = voucherDate;
    }

    /**
     * The amount stays text, for example "-12.50"; nothing here converts it to a number.
     */
    public String getBqybtseSj() {
        return bqybtseSj;
    }

    public void setBqybtseSj(String bqybtseSj) {
        this.bqybtseSj = bqybtseSj;
    }

    /**
     * This URL and the two opening-balance URLs below are plain strings and may be null when
     * absent.
     */
    public String getDqysb() {
        return dqysb;
    }

    public void setDqysb(String dqysb) {
        this.dqysb = dqysb;
    }

    public String getQcSbOssUrl() {
        return qcSbOssUrl;
    }

    public void setQcSbOssUrl(String qcSbOssUrl) {
        this.qcSbOssUrl = qcSbOssUrl;
    }

    public String getQcJkOssUrl() {
        return qcJkOssUrl;
    }

    public void setQcJkOssUrl(String qcJkOssUrl) {
        this.qcJkOssUrl = qcJkOssUrl;
    }

    /**
     * Returns 0 when the field was never set, which cannot be told apart from a status code of 0.
     */
    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Same as state: an int that is 0 unless set.
     */
    public int getPaystate() {
        return paystate;
    }

    public void setPaystate(int paystate) {
        this.paystate = paystate;
    }
}
