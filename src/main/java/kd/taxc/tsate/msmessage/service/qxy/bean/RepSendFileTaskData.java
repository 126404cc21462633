package kd.taxc.tsate.msmessage.service.qxy.bean;

/**
 * 文件下载任务响应（完税证明、申报表PDF）
 */
public class RepSendFileTaskData extends RepTaskData {
}
