/*
 * Plain data holder: three strings read back through getters, with no checks or logic of its own.
 */
package kd.taxc.tsate.msmessage.service.sbsxxz.dao;

/**
 * 申报事项一行：征收项目、征收品目名称（按名称匹配系统数据）及申报状态
 */
public class SbsxxzBaseRespVo {

    private String zsxm;
    private String zspm;
    private String sbzt;

    public String getZsxm() {
        return zsxm;
    }

    public void setZsxm(String zsxm) {
        this.zsxm = zsxm;
    }

    public String getZspm() {
        return zspm;
    }

    public void setZspm(String zspm) {
        this.zspm = zspm;
    }

    public String getSbzt() {
        return sbzt;
    }
}
