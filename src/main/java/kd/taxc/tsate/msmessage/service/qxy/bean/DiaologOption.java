package kd.taxc.tsate.msmessage.service.qxy.bean;

/**
 * 申报弹框选项（QxyApi.declare 以 optionCodeList 发送）
 */
public class DiaologOption {
}
