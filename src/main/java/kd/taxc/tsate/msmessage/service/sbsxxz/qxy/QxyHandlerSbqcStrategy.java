/*
 * Handles the "sbqc" business type of the declaration-item download for the Qxy supplier by
 * overriding hooks of AbstractQxyBaseDataHandler. declareDataInfo checks the API result and turns
 * its "detail" payload into response VOs. beforeBuildBodys and buildBody fill each VO's fields
 * into the row map before the base buildBody runs. savaData saves the checklist group in a
 * transaction and marks the download record successful. dealUrlAndSave downloads every file URL
 * the VOs reference and attaches the files to the checklist group.
 */
package kd.taxc.tsate.msmessage.service.sbsxxz.qxy;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.TsateDeclareChecklistBusiness;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.common.util.FileUploadUtils;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.service.sbsxxz.SbsxxzHandlerStrategy;
import kd.taxc.tsate.msmessage.service.sbsxxz.dao.QxySbsxxzRespVo;
import kd.taxc.tsate.msmessage.service.sbsxxz.dao.SbsxxzBaseRespVo;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

public class QxyHandlerSbqcStrategy extends AbstractQxyBaseDataHandler implements SbsxxzHandlerStrategy {
    /**
     * Maps the code from getYzpzzlDm to a localized tax-item name. It is filled once in the static
     * block, and several codes share one name. A code that is not listed yields a null zsxm.
     */
    public static final Map<String, String> ZSXM_TAX = new HashMap<>(32);
    /**
     * The business type that handlerSbsxxzDownLoad passes to the inherited handle method.
     */
    private static final String BUSINESSTYPE = "sbqc";
    private static Log logger = LogFactory.getLog(QxyHandlerSbqcStrategy.class);

    static {
        ZSXM_TAX.put("BDA0610611", ResManager.loadKDString("增值税", "QxyHandlerSbqcStrategy_0", "taxc-tsate-mservice", new Object[0]));
        ZSXM_TAX.put("BDA0610606", ResManager.loadKDString("增值税", "QxyHandlerSbqcStrategy_0", "taxc-tsate-mservice", new Object[0]));
        ZSXM_TAX.put("BDA0611111", ResManager.loadKDString("消费税", "QxyHandlerSbqcStrategy_1", "taxc-tsate-mservice", new Object[0]));
        ZSXM_TAX.put("BDA0611159", ResManager.loadKDString("企业所得税", "QxyHandlerSbqcStrategy_2", "taxc-tsate-mservice", new Object[0]));
        ZSXM_TAX.put("BDA0610994", ResManager.loadKDString("企业所得税", "QxyHandlerSbqcStrategy_2", "taxc-tsate-mservice", new Object[0]));
        ZSXM_TAX.put("BDA0611038", ResManager.loadKDString("企业所得税", "QxyHandlerSbqcStrategy_2", "taxc-tsate-mservice", new Object[0]));
        ZSXM_TAX.put("BDA0610794", ResManager.loadKDString("印花税", "QxyHandlerSbqcStrategy_3", "taxc-tsate-mservice", new Object[0]));
        ZSXM_TAX.put("BDA0610334", ResManager.loadKDString("文化事业建设费", "QxyHandlerSbqcStrategy_4", "taxc-tsate-mservice", new Object[0]));
        ZSXM_TAX.put("BDA0610135", ResManager.loadKDString("个人所得税", "QxyHandlerSbqcStrategy_5", "taxc-tsate-mservice", new Object[0]));
        ZSXM_TAX.put("BDA0611062", ResManager.loadKDString("个人所得税", "QxyHandlerSbqcStrategy_5", "taxc-tsate-mservice", new Object[0]));
        ZSXM_TAX.put("BDA0611065", ResManager.loadKDString("个人所得税", "QxyHandlerSbqcStrategy_5", "taxc-tsate-mservice", new Object[0]));
        ZSXM_TAX.put("BDA0611068", ResManager.loadKDString("个人所得税", "QxyHandlerSbqcStrategy_5", "taxc-tsate-mservice", new Object[0]));
        ZSXM_TAX.put("BDA0610857", ResManager.loadKDString("残疾人就业保障金", "QxyHandlerSbqcStrategy_6", "taxc-tsate-mservice", new Object[0]));
        ZSXM_TAX.put("BDA0610980", ResManager.loadKDString("环保税", "QxyHandlerSbqcStrategy_7", "taxc-tsate-mservice", new Object[0]));
        ZSXM_TAX.put("BDA0610790", ResManager.loadKDString("城镇土地使用税", "QxyHandlerSbqcStrategy_8", "taxc-tsate-mservice", new Object[0]));
        ZSXM_TAX.put("BDA0610791", ResManager.loadKDString("房产税", "QxyHandlerSbqcStrategy_9", "taxc-tsate-mservice", new Object[0]));
        ZSXM_TAX.put("BDA0610790SYCJ", ResManager.loadKDString("城镇土地使用税", "QxyHandlerSbqcStrategy_8", "taxc-tsate-mservice", new Object[0]));
        ZSXM_TAX.put("BDA0610791SYCJ", ResManager.loadKDString("房产税", "QxyHandlerSbqcStrategy_9", "taxc-tsate-mservice", new Object[0]));
        ZSXM_TAX.put("BDA0610036", ResManager.loadKDString("资源税", "QxyHandlerSbqcStrategy_10", "taxc-tsate-mservice", new Object[0]));
        ZSXM_TAX.put("BDA0610987", ResManager.loadKDString("水资源税", "QxyHandlerSbqcStrategy_11", "taxc-tsate-mservice", new Object[0]));
        ZSXM_TAX.put("BDA0610128", ResManager.loadKDString("车辆购置税", "QxyHandlerSbqcStrategy_12", "taxc-tsate-mservice", new Object[0]));
        ZSXM_TAX.put("BDA0610005", ResManager.loadKDString("车船使用税", "QxyHandlerSbqcStrategy_13", "taxc-tsate-mservice", new Object[0]));
        ZSXM_TAX.put("BDA0610108", ResManager.loadKDString("契税", "QxyHandlerSbqcStrategy_14", "taxc-tsate-mservice", new Object[0]));
        ZSXM_TAX.put("CWBBSB", ResManager.loadKDString("财务报表", "QxyHandlerSbqcStrategy_15", "taxc-tsate-mservice", new Object[0]));
        ZSXM_TAX.put("CWBBNDSB", ResManager.loadKDString("财务报表", "QxyHandlerSbqcStrategy_15", "taxc-tsate-mservice", new Object[0]));
    }

    /**
     * 申报事项下载实现
     *
     * @param sbsxxzVo
     */
    @Override
    public void handlerSbsxxzDownLoad(SBMessageBaseVo sbsxxzVo) {
        // Only forwards to the base handle method with the fixed "sbqc" type, so the whole
        // download runs in inherited code.
        handle(BUSINESSTYPE, sbsxxzVo);
    }

    @Override
    public void beforeBuildBodys(DynamicObject groupInstance, List<QxySbsxxzRespVo> resp, Long taxOrgId) {
        // Changes the VOs in place. zspm takes the item-name field, and zsxm is looked up in
        // ZSXM_TAX, so unknown codes give null.
        for (QxySbsxxzRespVo vo : resp) {
            vo.setZspm(vo.getZspmMc());
            vo.setZsxm(ZSXM_TAX.get(vo.getYzpzzlDm()));
        }
    }

    @Override
    public DynamicObject buildBody(Map<String, Object> dataMap, DynamicObjectCollection checklist, QxySbsxxzRespVo vo) {
        // Each date goes through parseDateString, so an empty or unparseable value is stored as
        // null instead of failing the row.
        dataMap.put("sbsx", vo.getTaxProjectName());
        dataMap.put("skssqq", parseDateString(vo.getFromDate()));
        dataMap.put("skssqz", parseDateString(vo.getToDate()));
        dataMap.put("sbqx", parseDateString(vo.getEndDate())); // 当期申报期限
        dataMap.put("sbrq", parseDateString(vo.getVoucherDate())); // 当期申报日期
        // A remote state of 10 is stored as "3", and any other state keeps its decimal text, e.g.
        // 2 becomes "2".
        dataMap.put("sbzt", vo.getState() == 10 ? "3" : String.valueOf(vo.getState()));
        // A pay state of -1 is stored as "2", and other values pass through as text, e.g. 0
        // becomes "0".
        dataMap.put("jkzt", vo.getPaystate() == -1 ? "2" : String.valueOf(vo.getPaystate()));

        // An empty amount is stored as null rather than zero. Non-numeric text makes the
        // BigDecimal constructor throw NumberFormatException.
        dataMap.put("ybtse", StringUtils.isEmpty(vo.getBqybtseSj()) ? null : new BigDecimal(vo.getBqybtseSj()));
        return super.buildBody(dataMap, checklist, vo);
    }

    @Override
    protected <T extends SbsxxzBaseRespVo> List<T> declareDataInfo(ApiResult result, String codeNumber, String successCode, String dataNumber, Class<T> voClass) {
        // An unsuccessful call is rejected before any payload parsing, and the message carries the
        // result's own message.
        if (!result.getSuccess()) {
            String msg = String.format(ResManager.loadKDString("调用申报事项下载接口失败:%s", "QxyHandlerSbqcStrategy_16", "taxc-tsate-mservice", new Object[0]), result.getMessage());
            throw new KDBizException(msg);
        }
        Object data = result.getData();
        Map<String, Object> dataMap = JsonUtil.fromJson(data.toString(), Map.class);
        // A RUNNING error code returns null instead of a list, which tells the caller the remote
        // task has not finished. This differs from an empty result.
        if ("RUNNING".equals(result.getErrorCode())) {
            return null;
        }
        // The code field is compared as text, so a numeric 200 in the JSON matches a successCode of
        // "200".
        if (!StringUtils.equals(successCode, String.valueOf(dataMap.get(codeNumber)))) {
            String msg = String.format(ResManager.loadKDString("调用申报事项下载接口失败:%s", "QxyHandlerSbqcStrategy_16", "taxc-tsate-mservice", new Object[0]), data.toString());
            throw new KDBizException(msg);
        }
        // The payload sits under the key named by dataNumber. A missing payload or empty payload
        // text is an error.
        Object dataInfo = dataMap.get(dataNumber);
        if (dataInfo == null || EmptyCheckUtils.isEmpty(dataInfo.toString())) {
            String msg = String.format(ResManager.loadKDString("调用申报事项下载接口失败,缺失关键Data信息: %s", "QxyHandlerSbqcStrategy_17", "taxc-tsate-mservice", new Object[0]), result.getMessage());
            throw new KDBizException(msg);
        }
        // A map payload must carry a "detail" entry, or the call is treated as failed.
        if (dataInfo instanceof LinkedHashMap && ((LinkedHashMap) dataInfo).get("detail") == null) {
            String msg = String.format(ResManager.loadKDString("调用申报事项下载接口失败,缺失关键detail信息: %s", "QxyHandlerSbqcStrategy_18", "taxc-tsate-mservice", new Object[0]), result.getMessage());
            throw new KDBizException(msg);
        }
        // The detail value is serialized back to JSON and parsed as an array of voClass, so it
        // must be a JSON array of objects.
        dataInfo = ((LinkedHashMap) dataInfo).get("detail");
        return JSON.parseArray(JSON.toJSONString(dataInfo), voClass);
    }

    /**
     * 实现保存数据
     *
     * @param groupInstance
     * @param sbsxxzVo
     */
    @Override
    public void savaData(DynamicObject groupInstance, SBMessageBaseVo sbsxxzVo) {
        // Declared outside the try block so the catch block can log it even when the failure comes
        // before it is set.
        String recordId = null;
        // The handle is opened in try-with-resources, so it is closed on every exit. The catch
        // block marks it for rollback before rethrowing.
        try (TXHandle handle = TX.required()) {
            try {
                // The group is saved using its own rqfz date and tasktype values.
                TsateDeclareChecklistBusiness.savaGroupByCurrentMonth(groupInstance, groupInstance.getDate("rqfz"), groupInstance.getLong("tasktype"));
                // The status updates below run only when the id converts to non-empty text.
                recordId = String.valueOf(sbsxxzVo.getId());
                if (!StringUtils.isEmpty(recordId)) {
                    // 更新记录状态
                    DirectDeclareLogUtils.updateStatus(Long.valueOf(recordId), ExecuteStatusEnum.SUCCESS.getCode(), new StringBuilder());
                    // Both status updates run inside the same transaction handle as the group
                    // save.
                    TsateRequestInfoBusiness.updateStatus(recordId, ExecuteStatusEnum.SUCCESS);
                }
            } catch (Exception e) {
                // The exception is logged and rethrown, so the caller marks the record and the
                // request failed.
                handle.markRollback();
                logger.error("保存申报事项信息下载任务失败：error={} recordId={}", ExceptionUtil.toString(e), recordId);
                throw e;
            }
        }
    }

    /**
     * Returns null for empty input or a parse failure and never throws. A new formatter is made on
     * each call because SimpleDateFormat keeps mutable state. parse(String) reads only from the
     * start of the text, so a "yyyy-MM-dd HH:mm:ss" value parses to midnight of that day.
     */
    public Date parseDateString(String dateString) {
        Date result = null;
        try {
            if (StringUtils.isEmpty(dateString)) {
                return result;
            }
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            result = simpleDateFormat.parse(dateString);
        } catch (ParseException e) {
            logger.error("parseDateString failed dateString={}", dateString);
        }
        return result;
    }

    @Override
    public void dealUrlAndSave(DynamicObject groupInstance, List<QxySbsxxzRespVo> qxySbsxxzRespVos) {
        // Declared outside the try block so the finally block can close it.
        InputStream in = null;
        try {
            // A null group or an empty VO list does nothing, and the xqzs flag is not set.
            if (groupInstance == null || qxySbsxxzRespVos == null || qxySbsxxzRespVos.isEmpty()) {
                return;
            }
            Long groupId = groupInstance.getLong("id");
            // The tax organization's name is loaded only to prefix the attachment file names.
            DynamicObject org = BusinessDataServiceHelper.loadSingle("bastax_taxorg", "org", new QFilter[]{new QFilter("id", "=", groupInstance.getLong("org"))});
            String name = ((DynamicObject) org.get("org")).getString("name");
            // 收集所有文件url
            Set<String> urlSet = new HashSet<>(10);
            for (QxySbsxxzRespVo vo : qxySbsxxzRespVos) {
                // 当期应申报(底表url)、期初申报ossurl、期初缴款ossurl
                urlSet.add(vo.getDqysb());
                urlSet.add(vo.getQcSbOssUrl());
                urlSet.add(vo.getQcJkOssUrl());
            }
            // VOs that lack a URL add null or "", which are dropped here so no download is tried
            // for them.
            urlSet.remove(null);
            urlSet.remove("");
            // 下载文件并上传为附件
            int count = 1;
            for (String screenUrl : urlSet) {
                // The extension runs from the last dot and keeps the dot. A query string is cut
                // off, e.g. "a/b.pdf?t=1" gives ".pdf". A URL with no dot makes substring(-1)
                // throw, which the outer catch logs.
                String fileType = screenUrl.substring(screenUrl.lastIndexOf("."));
                if (fileType.contains("?")) {
                    int questionIndex = fileType.indexOf('?');
                    fileType = fileType.substring(0, questionIndex);
                }
                String suffixName = String.format(ResManager.loadKDString("申报清册%s", "QxyHandlerSbqcStrategy_19", "taxc-tsate-mservice", new Object[0]), fileType);
                // The supplier URL is rewritten through the gateway helper before the connection
                // opens.
                screenUrl = FileUploadUtils.dealWithGatewayUrl(screenUrl, SupplierEnum.QXY);
                URL url = new URL(screenUrl);
                // The proxy setting is read again for every URL, so it must be "host:port" text.
                Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
                String proxyUrl = configMap.get("kd_file_proxy");
                if (kd.bos.util.StringUtils.isNotEmpty(proxyUrl)) {
                    String[] values = proxyUrl.trim().split(":");
                    if (values.length < 2) {
                        logger.error(ResManager.loadKDString("代理配置格式错误", "KdMessageSendServiceImpl_17", "taxc-tsate-mservice", new Object[0]));
                        // A malformed proxy setting stops all remaining downloads. The xqzs flag
                        // below is still set, because it depends only on the URL set.
                        break;
                    }
                    // A non-numeric port makes parseInt throw, and the outer catch logs it.
                    Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(values[0], Integer.parseInt(values[1])));
                    in = url.openConnection(proxy).getInputStream();
                } else {
                    in = url.openStream();
                }
                // Every file uses the first VO's fromDate. The names differ only by the running
                // count, e.g. "OrgA-<fromDate>-1-" followed by the suffix, then "-2-" for the next
                // one.
                String fileName = getFileName(name, qxySbsxxzRespVos.get(0).getFromDate(), String.valueOf(count), suffixName);
                boolean uploadFileSuccess = FileUploadUtils.uploadAttachment(fileName, in, "tsate_checklist_group", groupId, "tsate");
                // A failed upload skips the count increment, so the next successful file reuses
                // the number and the numbering of uploaded files stays consecutive.
                if (!uploadFileSuccess) {
                    logger.error("上传附件失败。goupId={}", groupId);
                    continue;
                }
                count++;
            }
            // The flag depends only on whether any URL existed, not on whether any upload
            // succeeded.
            if (!urlSet.isEmpty()) {
                // 存在文件时设置 xqzs 标记
                DynamicObject record = BusinessDataServiceHelper.loadSingle(groupId, "tsate_checklist_group");
                if (record != null) {
                    record.set("xqzs", "1");
                    SaveServiceHelper.update(record);
                }
            }
        } catch (Exception e) {
            // Every exception is logged and swallowed, so this method never signals a failure to
            // its caller.
            logger.error("保存文件和数据时出现异常:" + ExceptionUtil.toString(e));
            logger.error("保存文件和数据时出现异常:" + e.getMessage());
        } finally {
            // Only the stream that `in` holds when the method ends is closed here.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.error("关闭流异常");
                }
            }
        }
    }

    /**
     * Joins the organization name, period start, sequence number and suffix with "-" in that
     * order.
     */
    private String getFileName(String org, String fromDate, String number, String suffixName) {
        StringBuilder fileName = new StringBuilder(org).append("-")
                .append(fromDate).append("-")
                .append(number).append("-")
                .append(suffixName);
        return fileName.toString();
    }
}
