package kd.taxc.tsate.common.util;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;

import org.apache.commons.lang3.StringUtils;

public class FileUploadUtils {
    private static final Log LOGGER = LogFactory.getLog(FileUploadUtils.class);
    private static final String ATTACHMENT = "bos_attachment";

    /**
     * Stores the stream in the attachment file service at path and returns the path to read it by.
     */
    public static String upload(String path, String fileName, InputStream in) {
        LOGGER.info("FileUploadUtils upload {} {}", path, fileName);
        return FileServiceFactory.getAttachmentFileService().upload(path, in);
    }

    /**
     * Stores the file under /&lt;app&gt;/&lt;entity&gt;/&lt;pk&gt;/ and adds an attachment row linking it
     * to the business object; false if either fails.
     */
    public static boolean uploadAttachment(String fileName, InputStream in, String entity, Long pk, String app) {
        try {
            String url = upload("/" + app + "/" + entity + "/" + pk + "/" + fileName, fileName, in);
            DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject(ATTACHMENT);
            attachment.set("entity", entity);
            attachment.set("pkid", pk);
            attachment.set("app", app);
            attachment.set("name", fileName);
            attachment.set("url", url);
            attachment.set("createtime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{attachment});
            return true;
        } catch (RuntimeException e) {
            LOGGER.error("FileUploadUtils uploadAttachment " + fileName, e);
            return false;
        }
    }

    /**
     * Replaces scheme, host and port of the URL with the supplier's gateway (setting
     * &lt;code&gt;_gateway_url); unchanged when the setting is empty or the URL is malformed.
     */
    public static String dealWithGatewayUrl(String urlStr, SupplierEnum supplier) {
        String gatewayUrl = CommonInfoUtil.getCommonConfigInfo().get(supplier.getCode() + "_gateway_url");
        if (StringUtils.isEmpty(gatewayUrl)) {
            return urlStr;
        }
        try {
            String authority = new URL(urlStr).getAuthority();
            String rest = urlStr.substring(urlStr.indexOf(authority) + authority.length());
            String targetUrl = StringUtils.removeEnd(gatewayUrl, "/") + rest;
            LOGGER.info("已变更为网关URL" + targetUrl);
            return targetUrl;
        } catch (MalformedURLException e) {
            LOGGER.error(urlStr + " 转换url异常");
            return urlStr;
        }
    }
}
