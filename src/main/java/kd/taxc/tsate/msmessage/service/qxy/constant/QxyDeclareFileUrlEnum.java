/*
 * Maps a DeclareMethodEnums operation key to the name of the detail field that holds the file URL,
 * for WSPZ and SBBFILE. The lookup scans the constants in order and compares with equals against
 * the stored key.
 */
package kd.taxc.tsate.msmessage.service.qxy.constant;

import kd.taxc.tsate.msmessage.enums.DeclareMethodEnums;

/**
 * 文件下载任务 -> 任务明细中文件地址的字段
 */
public enum QxyDeclareFileUrlEnum {
    WSPZ(DeclareMethodEnums.WSPZ.getKey(), QxyApiConstant.WSPZ_URL_KEY),
    SBBFILE(DeclareMethodEnums.SBBFILE.getKey(), QxyApiConstant.SBBFILE_URL_KEY);

    private final String taskKey;
    private final String fileUrlKey;

    QxyDeclareFileUrlEnum(String taskKey, String fileUrlKey) {
        this.taskKey = taskKey;
        this.fileUrlKey = fileUrlKey;
    }

    /**
     * null for an unknown operation type.
     */
    public static String getFileUrlKeyByTaskKey(String taskKey) {
        for (QxyDeclareFileUrlEnum value : values()) {
            // A null or unknown taskKey matches no constant, so the method falls through to null.
            if (value.taskKey.equals(taskKey)) {
                return value.fileUrlKey;
            }
        }
        return null;
    }
}
