/*
 * Converts flat declaration-checklist records into grouped header records, each holding a
 * checklist of entries copied from the flat rows. upgrade first collects the ids of rows already
 * attached to historical headers and builds one exclusion filter from them. It then runs two
 * passes with that same filter: downloaded data ("1") first, then manually uploaded data ("2").
 * Each pass groups the source rows by organization and then by a normalized update time, creates
 * one header per group and saves every header of the pass in a single call. Any exception marks
 * the run as failed, is logged and is rethrown as a KDBizException.
 */
package kd.taxc.tsate.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.TsateDeclareChecklistBusiness;
import kd.taxc.tsate.business.TsateTaskTypeBusiness;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.upgrade.ITsateUpgradService;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;

public class CheckListUpgradeService implements ITsateUpgradService {

    private static Log LOGGER = LogFactory.getLog(CheckListUpgradeService.class);

    private static final String META_ENTITYID = "tsate_declare_checklist";

    /**
     * Fields copied from each flat row into its new checklist entry; the "," separator passed to
     * createBodyByObject must match the delimiter used here.
     */
    private static final String COPY_FIELDS = "id,taxorg,sbsx,zsxm,zspm,skssqz,skssqq,sbqx,sbrq,sbzt,jkzt";
    /**
     * Values of the datasource field; they also select the grouping granularity in
     * dataFormatByDataSource.
     */
    private static final String DOWNLOAD_SOURCE = "1";
    private static final String HANDWORK_SOURCE = "2";

    @Override
    public String getName() {
        return ResManager.loadKDString("申报检查列表历史数据升级", "CheckListUpgradeService_0", "taxc-tsate-mservice", new Object[0]);
    }

    @Override
    public void upgrade(String id) {
        UpgradeResult up = new UpgradeResult();
        up.setSuccess(true);
        up.setLog(ResManager.loadKDString("申报检查历史数据升级成功", "CheckListUpgradeService_1", "taxc-tsate-mservice", new Object[0]));
        try {
            // Rows already present as entries of historical headers are excluded from both passes
            // so they are not grouped a second time.
            List<Long> historyDataIds = getHistoryDataIds();
            QFilter filter = new QFilter("id", "not in", historyDataIds);
            LOGGER.info(ResManager.loadKDString("开始升级数据下载数据", "CheckListUpgradeService_2", "taxc-tsate-mservice", new Object[0]));
            buildNewDataAndSave(DOWNLOAD_SOURCE, filter);
            LOGGER.info(ResManager.loadKDString("开始升级手工上传数据", "CheckListUpgradeService_3", "taxc-tsate-mservice", new Object[0]));
            buildNewDataAndSave(HANDWORK_SOURCE, filter);
        } catch (Exception e) {
            up.setSuccess(false);
            String errorLog = ResManager.loadKDString("申报检查历史数据升级失败：", "CheckListUpgradeService_4", "taxc-tsate-mservice", new Object[0]) + ExceptionUtil.toString(e);
            up.setLog(errorLog);
            LOGGER.error(errorLog);
            throw new KDBizException(errorLog);
        }

    }

    /**
     * 获取历史数据的id
     */
    private List<Long> getHistoryDataIds() {
        List<Long> historyIds = new ArrayList<>();
        DynamicObject[] historyData = TsateDeclareChecklistBusiness.getHistoryData();
        // Each historical header contributes the id of every row in its "checklist" entry
        // collection, and the lists are flattened into one.
        for (DynamicObject historyDatum : historyData) {
            DynamicObjectCollection checklist = historyDatum.getDynamicObjectCollection("checklist");
            List<Long> ids = checklist.stream().map(data -> data.getLong("id")).collect(Collectors.toList());
            historyIds.addAll(ids);
        }
        return historyIds;
    }

    /**
     * Builds one header per (organization, normalized date) group, fills its checklist from the
     * group's rows and saves all headers of this data source together.
     */
    private void buildNewDataAndSave(String dataSource, QFilter filter) {
        Map<Long, Map<Date, List<DynamicObject>>> uptData = buildUptData(dataSource, filter);
        // No matching rows means nothing is saved and nothing is logged for this source.
        if (CollectionUtils.isEmpty(uptData)) {
            return;
        }
        int count = 0;
        // The first task type returned for "SBSXXZ" is stamped on every header; an empty result
        // would throw at get(0), which upgrade reports as a failed run.
        DynamicObjectCollection taskTypes = TsateTaskTypeBusiness.getByTakeNumber("SBSXXZ", null);
        List<DynamicObject> saveData = new ArrayList<>();
        for (Map.Entry<Long, Map<Date, List<DynamicObject>>> entry : uptData.entrySet()) {
            Long orgId = entry.getKey();
            Map<Date, List<DynamicObject>> dateGroup = entry.getValue();
            for (Map.Entry<Date, List<DynamicObject>> group : dateGroup.entrySet()) {
                Date operateTime = group.getKey();
                List<DynamicObject> value = group.getValue();
                // Update time, creator and tax-office name are taken from the first row of the
                // group, although the other rows may carry different update times within the same
                // month or day.
                Date gxsj = value.get(0).getDate("gxsj");
                long creatorId = value.get(0).getLong("creator.id");
                String swjgmc = value.get(0).getString("swjgmc");
                DynamicObject head = TsateDeclareChecklistBusiness.newGroupInstance(orgId, dataSource, creatorId, gxsj, operateTime, taskTypes.get(0).getLong("id"), "0");
                DynamicObjectCollection checklist = TsateDeclareChecklistBusiness.newBodyByChecklisHead(head);
                head.set("swjgmc", swjgmc);
                // historyflag "1" marks the header as produced by this migration rather than by
                // normal use.
                head.set("historyflag", "1");
                for (DynamicObject object : value) {
                    TsateDeclareChecklistBusiness.createBodyByObject(checklist, object, COPY_FIELDS, ",");
                    // count totals the flat rows copied, so the log line can report headers saved
                    // against rows migrated.
                    count++;
                }
                saveData.add(head);
            }
        }
        Object[] saveResult = SaveServiceHelper.save(saveData.toArray(new DynamicObject[0]));
        if (saveResult.length > 0) {
            // The two {} placeholders are filled by the number of saved headers and the number of
            // copied flat rows.
            LOGGER.info(ResManager.loadKDString("成功升级分组数据{}条,历史平铺数据{}条", "CheckListUpgradeService_5", "taxc-tsate-mservice", new Object[0]), saveResult.length, count);
        }
    }

    /**
     * 先按组织org分组，再按格式化后的gxsj分组
     *
     * @param dataSource
     * @param filter
     * @return orgId
     * MAP    date
     * MAP    LIST<DATA>
     */
    private Map<Long, Map<Date, List<DynamicObject>>> buildUptData(String dataSource, QFilter filter) {
        // Combines the data-source condition with the shared exclusion of already-migrated ids.
        QFilter sourceFilter = new QFilter("datasource", "=", dataSource).and(filter);
        DynamicObject[] sourceData = getDataByFilter(sourceFilter);
        Map<Long, Map<Date, List<DynamicObject>>> updData = new HashMap<>(64);
        for (DynamicObject datum : sourceData) {
            // Every row needs a non-null org reference, otherwise getLong throws here.
            long orgId = datum.getDynamicObject("org").getLong("id");
            Date gxsj = datum.getDate("gxsj");
            Date formatDate = dataFormatByDataSource(dataSource, gxsj);
            // Get-or-create on both map levels; the puts below register newly created maps.
            // Example: two rows of org 100 dated the 5th and the 20th of one month fall into one
            // list for download data but into two lists for manual data.
            Map<Date, List<DynamicObject>> dataGroupMap = updData.get(orgId);
            if (dataGroupMap == null) {
                dataGroupMap = new HashMap<>(16);
            }
            List<DynamicObject> updObjects = dataGroupMap.get(formatDate);
            if (updObjects == null) {
                updObjects = new ArrayList<>(16);
            }
            updObjects.add(datum);
            dataGroupMap.put(formatDate, updObjects);
            updData.put(orgId, dataGroupMap);
        }
        return updData;
    }

    private Date dataFormatByDataSource(String dataSource, Date gxsj) {
        //下载数据按月分组，其余按日分组
        if (DOWNLOAD_SOURCE.equals(dataSource)) {
            // Formatting to "yyyy-MM" and parsing back drops the day and time, so every download
            // row of one month maps to the same key.
            return DateUtils.stringToDate(DateUtils.format(gxsj, "yyyy-MM"), "yyyy-MM");
        }
        return DateUtils.trunc(gxsj);
    }

    private DynamicObject[] getDataByFilter(QFilter filter) {
        // Loads every field of the entity so createBodyByObject can read any of the copied fields.
        return BusinessDataServiceHelper.load(META_ENTITYID, MetadataUtil.getAllFieldString(META_ENTITYID), filter.toArray());
    }


}
