/*
 * Turns declaration files into voucher rows with attachments. saveRecordBatch loops over file
 * maps, calling saveRecord for each and then writing the overall record status through
 * DirectDeclareLogUtils. dealUrlAndSave fetches one file through open and saves it the same way
 * without touching status. saveRecord generates the row id first, uploads the stream as an
 * attachment under that id, and saves the row only after the upload succeeds.
 */
package kd.taxc.tsate.msmessage.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.FileUploadUtils;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.domain.SbpzMessageVo;
import kd.taxc.tsate.msmessage.enums.DeclareFileSuffixNameEnum;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 申报凭证（完税凭证、申报表文件）保存：一个文件一条凭证记录，文件作为其附件
 */
public class SbpzRecordSaveUtils {

    private static final Log LOGGER = LogFactory.getLog(SbpzRecordSaveUtils.class);

    private static final String ENTITY = "tsate_sbpz_admin";

    /**
     * Value stored in datasource for every row saved here.
     */
    private static final String DATASOURCE_DOWNLOAD = "1";

    /**
     * Saves every file, closing each stream, then sets the record to "2", or "3" when any file
     * failed, with the log.
     */
    public static void saveRecordBatch(SBMessageBaseVo vo, List<Map<String, Object>> files, StringBuilder log) {
        // One failure flips the result to "3", but the loop still tries the remaining files.
        boolean success = true;
        for (Map<String, Object> file : files) {
            // try-with-resources closes the stream even when saveRecord throws; a value that is
            // not an InputStream throws ClassCastException here and is logged like any other
            // failure.
            try (InputStream in = (InputStream) file.get("inputstream")) {
                saveRecord(vo, in, (String) file.get("orgName"), (String) file.get("filename"), log);
            } catch (Exception e) {
                LOGGER.error("保存申报凭证失败", e);
                log.append(String.format(ResManager.loadKDString("纳税人识别号：%1$s 文件%2$s保存失败：%3$s", "SbpzRecordSaveUtils_0",
                        "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh(), file.get("filename"), e.getMessage()));
                success = false;
            }
        }
        DirectDeclareLogUtils.updateStatus(vo.getId(), success ? "2" : "3", log);
    }

    /**
     * Saves one voucher row with the file as its attachment; throws when the file is not stored.
     * Its filing month is the call's sbqj, else the month after the tax period.
     */
    public static void saveRecord(SBMessageBaseVo vo, InputStream in, String orgName, String fileName, StringBuilder log) {
        DynamicObject sbpz = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        // The id is generated before saving because the attachment upload needs it to link the
        // file to the row.
        long id = DB.genLongId(ENTITY);
        sbpz.set("id", id);
        sbpz.set("org", vo.getOrg());
        sbpz.set("orgname", orgName);
        sbpz.set("nsrsbh", vo.getNsrsbh());
        sbpz.set("name", fileName);
        sbpz.set("datasource", DATASOURCE_DOWNLOAD);
        sbpz.set("declaretype", vo.getType());
        Date sbqj = vo.getDate(SbpzMessageVo.Key.SBQJ);
        // An explicit sbqj always wins; with no sbqj and skssqz set, the value is
        // DateUtils.addMonth(skssqz, 1); with both absent, sbqj stays null.
        sbpz.set("sbqj", sbqj != null || vo.getSkssqz() == null ? sbqj : DateUtils.addMonth(vo.getSkssqz(), 1));
        sbpz.set("skssqq", vo.getSkssqq());
        sbpz.set("skssqz", vo.getSkssqz());
        sbpz.set("sbbid", vo.getBusinessId());
        sbpz.set("recordid", vo.getId());
        // The upload runs before the save, so a failed upload throws and no voucher row is
        // written.
        if (!FileUploadUtils.uploadAttachment(fileName, in, ENTITY, id, "tsate")) {
            throw new KDBizException(String.format(ResManager.loadKDString("文件%s上传失败", "SbpzRecordSaveUtils_1",
                    "taxc-tsate-mservice", new Object[0]), fileName));
        }
        SaveServiceHelper.save(new DynamicObject[]{sbpz});
        // Each saved file adds one line to the log, which saveRecordBatch then passes to the
        // status update.
        log.append(String.format(ResManager.loadKDString("已保存文件：%s", "SbpzRecordSaveUtils_2", "taxc-tsate-mservice",
                new Object[0]), fileName)).append(System.getProperty("line.separator"));
    }

    /**
     * Downloads the file (gateway rewrite, kd_file_proxy) and saves it as saveRecord does, named
     * after the operation type; the caller sets the record status.
     */
    public static void dealUrlAndSave(String url, SupplierEnum supplier, SBMessageBaseVo vo) {
        String fileUrl = FileUploadUtils.dealWithGatewayUrl(url, supplier);
        // The extension comes from the URL before any query: ".../report.pdf?sign=1" gives "pdf",
        // so the name is the type's suffix name plus ".pdf"; with no extension the name ends in a
        // dot.
        String fileName = DeclareFileSuffixNameEnum.valueOfType(vo.getOperationType()) + "."
                + FilenameUtils.getExtension(StringUtils.substringBefore(fileUrl, "?"));
        DynamicObject taxOrg = BusinessDataServiceHelper.loadSingle("bastax_taxorg", "org",
                new QFilter[]{new QFilter("unifiedsocialcode", "=", vo.getNsrsbh())});
        // The org name comes from the tax org whose unifiedsocialcode equals nsrsbh, else from vo.
        String orgName = taxOrg == null ? vo.getOrgName() : taxOrg.getDynamicObject("org").getString("name");
        // Only IOException is wrapped here; a KDBizException from saveRecord, such as a failed
        // upload, passes through as thrown.
        try (InputStream in = open(fileUrl)) {
            saveRecord(vo, in, orgName, fileName, new StringBuilder());
        } catch (IOException e) {
            LOGGER.error("下载申报凭证失败 " + fileUrl, e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Opens the URL directly, or through an HTTP proxy when kd_file_proxy is set as "host:port".
     */
    private static InputStream open(String fileUrl) throws IOException {
        URL url = new URL(fileUrl);
        String proxyUrl = CommonInfoUtil.getCommonConfigInfo().get("kd_file_proxy");
        if (StringUtils.isEmpty(proxyUrl)) {
            return url.openStream();
        }
        // For example, "proxy:8080" gives host "proxy" and port 8080; parts beyond the second are
        // ignored, and a non-numeric port throws NumberFormatException.
        String[] values = proxyUrl.trim().split(":");
        if (values.length < 2) {
            throw new KDBizException(ResManager.loadKDString("代理配置格式错误", "SbpzRecordSaveUtils_3", "taxc-tsate-mservice", new Object[0]));
        }
        return url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(values[0], Integer.parseInt(values[1])))).getInputStream();
    }
}
