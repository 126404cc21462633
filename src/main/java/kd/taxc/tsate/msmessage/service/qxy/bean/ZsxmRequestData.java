/*
 * Mutable bean of four string fields with plain getters and setters. Nothing is validated or
 * defaulted, so a field that is never set stays null.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

/**
 * 征收项目请求数据，fastjson 按字段名 yzpzzlDm、ssqQ、ssqZ、zspmDm 输出
 */
public class ZsxmRequestData {

    private String yzpzzlDm;
    private String ssqQ;
    private String ssqZ;
    private String zspmDm;

    public String getYzpzzlDm() {
        return yzpzzlDm;
    }

    public void setYzpzzlDm(String yzpzzlDm) {
        this.yzpzzlDm = yzpzzlDm;
    }

    public String getSsqQ() {
        return ssqQ;
    }

    public void setSsqQ(String ssqQ) {
        this.ssqQ = ssqQ;
    }

    public String getSsqZ() {
        return ssqZ;
    }

    public void setSsqZ(String ssqZ) {
        this.ssqZ = ssqZ;
    }

    public String getZspmDm() {
        return zspmDm;
    }

    public void setZspmDm(String zspmDm) {
        this.zspmDm = zspmDm;
    }
}
