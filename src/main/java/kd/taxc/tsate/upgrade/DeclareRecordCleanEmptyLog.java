/*
 * Clears the stored deal log of ZLSB-type declaration monitoring records whose log points to an
 * empty attachment file. upgrade queries the id and deal log of each record whose log starts with
 * "FILE:" and checks each record in turn. For each one it reads the referenced attachment through
 * the attachment file service; if the text is empty or the file does not exist, it reloads the
 * record and saves an empty deal log. It finally logs how many records were queried and how many
 * were cleared.
 */
package kd.taxc.tsate.upgrade;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.tsate.common.upgrade.ITsateUpgradService;

/**
 * 申报监控记录清除空日志
 */
public class DeclareRecordCleanEmptyLog implements ITsateUpgradService {

    Log logger =  LogFactory.getLog(DeclareRecordCleanEmptyLog.class);
    private static final String META = "tsate_declare_record";

    @Override
    public String getName() {
        return ResManager.loadKDString("监控记录清除空日志", "DeclareRecordCleanEmptyLog_0", "taxc-tsate-mservice", new Object[0]);
    }

    @Override
    public void upgrade(String id) {
        DynamicObjectCollection records = getAllDeclareRecord();
        int querySize = records.size();
        int emptySize = 0;
        for (DynamicObject record : records) {
            if(checkLogEmpty(record)){
                emptySize = emptySize + 1;
                // Records are updated one at a time, so a failure partway leaves earlier records
                // already cleared.
                cleanEmptyLog(record);
            }
        }
        logger.info(getName() + "：任务执行完成");
        logger.info("查询总数：" + querySize);
        logger.info("空日志总数：" + emptySize);

    }
    private DynamicObjectCollection getAllDeclareRecord(){
        QFilter q = new QFilter("deallog", "like", "FILE:%");
        q.and("tasktype.number", "=", "ZLSB");
        return QueryServiceHelper.query(META,"id,deallog",new QFilter[] { q });
    }
    private boolean checkLogEmpty(DynamicObject declareRecord) {
        String deallog = declareRecord.getString("deallog");
        // The query's like filter already limits rows to this prefix.
        if(deallog.startsWith("FILE:")){
            String text = getFileText(deallog);
            // A missing file returns null, which also counts as empty, so records that point to
            // absent files are cleared as well.
            if(StringUtils.isEmpty(text)){
                return true;
            }
        }
        return false;
    }
    public void cleanEmptyLog(DynamicObject declareRecord){
        QFilter q = new QFilter("id", "=", declareRecord.getLong("id"));
        // The record is reloaded through BusinessDataServiceHelper, and that loaded object, not
        // the query row, is what gets updated.
        DynamicObject record = BusinessDataServiceHelper.loadSingle(META,"id,deallog",new QFilter[] { q });
        record.set("deallog","");
        SaveServiceHelper.update(record);
    }
    private String getFileText(String fileUrl) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // Strips the five-character "FILE:" prefix to get the attachment path.
        String path = fileUrl.substring(5);
        if(!fileService.exists(path)){
            return null;
        }
        InputStream in = fileService.getInputStream(fileUrl.substring(5));
        return getStringByInputStream(in);
    }
    private String getStringByInputStream(InputStream inputStream) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            byte[] b = new byte[1024];
            int n;
            // Reads in 1024-byte chunks until read returns -1.
            while ((n = inputStream.read(b)) != -1) {
                outputStream.write(b, 0, n);
            }
        } catch (Exception e) {
            logger.error(e);
            // A read error aborts the whole upgrade rather than skipping the record.
            throw new KDBizException(ResManager.loadKDString("读取日志文件失败：", "DeclareRecordCleanEmptyLog_1", "taxc-tsate-mservice", new Object[0]) + e.getMessage());
        } finally {
            try {
                inputStream.close();
                outputStream.close();
            } catch (Exception e1) {
                logger.error(e1);
            }
        }
        // Decodes with the platform default charset, which is enough for the emptiness check.
        return outputStream.toString();
    }
}
