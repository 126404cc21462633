/*
 * Mutable bean of twelve String fields, each with a plain getter and setter and no other logic. It
 * has only the default constructor, no validation and no equals, hashCode or toString, so every
 * field stays null until it is set. Setters assign directly, so the last call wins and passing
 * null clears a field.
 */
package kd.taxc.tsate.common.ext.aisino.beans;

/**
 * Channel login data of one taxpayer.
 */
public class IdentityData {
    /**
     * No field is final. Each is read and written only through the accessors below, in any order,
     * and none depends on another.
     */
    private String nsrmc;
    private String nsrsbh;
    private String qyid;
    private String dldq;
    private String username;
    private String password;
    private String taxmanName;
    private String taxmanPwd;
    private String taxmanSfz;
    private String telephoneNum;
    private String dlsf;
    /**
     * Free text: no enum or check limits its values, so the code that sets it and the code that
     * reads it must agree on the spelling.
     */
    private String loginType;

    public String getNsrmc() {
        return nsrmc;
    }

    public void setNsrmc(String nsrmc) {
        this.nsrmc = nsrmc;
    }

    public String getNsrsbh() {
        return nsrsbh;
    }

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    public String getQyid() {
        return qyid;
    }

    public void setQyid(String qyid) {
        this.qyid = qyid;
    }

    public String getDldq() {
        return dldq;
    }

    public void setDldq(String dldq) {
        this.dldq = dldq;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getTaxmanName() {
        return taxmanName;
    }

    public void setTaxmanName(String taxmanName) {
        this.taxmanName = taxmanName;
    }

    public String getTaxmanPwd() {
        return taxmanPwd;
    }

    public void setTaxmanPwd(String taxmanPwd) {
        this.taxmanPwd = taxmanPwd;
    }

    public String getTaxmanSfz() {
        return taxmanSfz;
    }

    public void setTaxmanSfz(String taxmanSfz) {
        this.taxmanSfz = taxmanSfz;
    }

    public String getTelephoneNum() {
        return telephoneNum;
    }

    public void setTelephoneNum(String telephoneNum) {
        this.telephoneNum = telephoneNum;
    }

    public String getDlsf() {
        return dlsf;
    }

    public void setDlsf(String dlsf) {
        this.dlsf = dlsf;
    }

    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }
}
