/*
 * Base class for declaration item download handlers. It turns a download response into checklist
 * rows under one group and then saves them. declareDataInfo checks the raw result and converts its
 * data list into response objects. buildBodys resolves each object's item and category names to
 * ids with one batch lookup per kind, builds a row for each object and then gives the group a new
 * id. The query and handle methods do nothing here and are left for subclasses to override.
 */
package kd.taxc.tsate.msmessage.service.sbsxxz;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.taxc.tsate.business.TsateDeclareChecklistBusiness;
import kd.taxc.tsate.business.TsateZspmAndZsxmBusiness;
import kd.taxc.tsate.common.util.DBUtils;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.domain.SbsxxzMessageVo;
import kd.taxc.tsate.msmessage.service.sbsxxz.dao.SbsxxzBaseRespVo;

public abstract class AbstractBaseDataHandler<T extends SbsxxzBaseRespVo> implements ISbsxxzBaseDataHandler<T> {

	private static final String TABLE_NAME = "t_tsate_checklist_head";

	public void handle(String taskType, SBMessageBaseVo vo) {

	}

	@Override
	public ApiResult doDataQuery(String taskType, SBMessageBaseVo vo) {
		return null;
	}

	@Override
	public ApiResult doFileQuery(String taskType, SBMessageBaseVo vo) {
		return null;
	}

	/**
	 * The download time keeps only the year and month of the operate time, by formatting as
	 * "yyyy-MM" and parsing back. Group instances created the same month therefore share one
	 * download period.
	 */
	@Override
	public DynamicObject newGroupInstance(SBMessageBaseVo vo) {
		Long orgId = vo.getLong(SbsxxzMessageVo.Key.ORG);
		String source = vo.getString(SbsxxzMessageVo.Key.DATASOURCE);
		Long creator = vo.getLong(SbsxxzMessageVo.Key.OPERATOR);
		Date operateTime = new Date(vo.getLong(SbsxxzMessageVo.Key.OPERATTIME));
		Long taskId = vo.getLong(SbsxxzMessageVo.Key.TASK_ID);
		String formatDate = DateUtils.format(operateTime, "yyyy-MM");
		Date downLoadTime = DateUtils.stringToDate(formatDate, "yyyy-MM");
		return TsateDeclareChecklistBusiness.newGroupInstance(orgId, source, creator, operateTime, downLoadTime, taskId,
				"0");
	}
	
	/**
	 * Holds the fields every checklist row shares, with the compare result starting at "0".
	 * Subclasses can add fields through buildBody.
	 */
	Map<String, Object> buildCommonData(Long zspmId, Long zsxmId, Long taxOrgId, SbsxxzBaseRespVo vo) {
		Map<String, Object> dataMap = new HashMap<>(16);
		dataMap.put("zsxm", zsxmId);
		dataMap.put("zspm", zspmId);
		// 申报状态
		dataMap.put("sbzt", vo.getSbzt());
		dataMap.put("taxorg", taxOrgId);
		dataMap.put("compareresult", "0");
		return dataMap;
	}

	/**
	 * Throws KDBizException if the call failed, the code field differs from successCode, or the
	 * data field is missing or empty.
	 */
	protected <T extends SbsxxzBaseRespVo> List<T> declareDataInfo(ApiResult result, String codeNumber, String successCode, String dataNumber, Class<T> voClass) {
		if (!result.getSuccess()) {
			String notify = ResManager.loadKDString("调用申报事项下载接口失败: %1$s", "AbstractBaseDataHandler_2", "taxc-tsate-mservice", new Object[0]);
			String notifyMsg = String.format(notify, result.getMessage());
			throw new KDBizException(notifyMsg);
		}

		// The data is read as JSON text through toString, so it must serialize to a JSON object.
		Object data = result.getData();
		Map<String, Object> dataMap = JsonUtil.fromJson(data.toString(), Map.class);

		// A missing code becomes the string "null", so it fails unless successCode is "null".
		if (!StringUtils.equals(successCode, String.valueOf(dataMap.get(codeNumber)))) {
			String notify = ResManager.loadKDString("调用申报事项下载接口失败: %1$s", "AbstractBaseDataHandler_2", "taxc-tsate-mservice", new Object[0]);
			String notifyMsg = String.format(notify, data.toString());
			throw new KDBizException(notifyMsg);
		}

		Object dataInfo = dataMap.get(dataNumber);
		if (dataInfo == null || EmptyCheckUtils.isEmpty(dataInfo.toString())) {
			String notify = ResManager.loadKDString("调调用申报事项下载接口失败,缺失关键Data信息:  %1$s", "AbstractBaseDataHandler_3", "taxc-tsate-mservice", new Object[0]);
			String notifyMsg = String.format(notify, result.getMessage());
			throw new KDBizException(notifyMsg);
		}
		// The data entry is written back to JSON and parsed as an array of voClass, so it must be
		// a list.
		return JSON.parseArray(JSON.toJSONString(dataInfo), voClass);
	}

	public void beforeBuildBodys(DynamicObject groupInstance, List<T> resp, Long taxOrgId){

	}

	@Override
	public DynamicObject buildBodys(DynamicObject groupInstance, List<T> resp, Long taxOrgId) {
		// The hook runs before the body collection is created, so subclasses can adjust the
		// response list or the group first.
		beforeBuildBodys(groupInstance, resp, taxOrgId);
		DynamicObjectCollection checklist = TsateDeclareChecklistBusiness.newBodyByChecklisHead(groupInstance);
		// Names are gathered first so that each kind is resolved with a single lookup instead of
		// one per response item.
		List<String> zsxmNames = new ArrayList<>();
		List<String> zspmNames = new ArrayList<>();
		for (T vo : resp) {
			String zsxm = vo.getZsxm();
			String zspm = vo.getZspm();
			if (StringUtils.isNotEmpty(zsxm)) {
				zsxmNames.add(zsxm);
			}
			if (StringUtils.isNotEmpty(zspm)) {
				zspmNames.add(zspm);
			}
		}
		DynamicObjectCollection zspmByNames = TsateZspmAndZsxmBusiness.getZspmByNames(zspmNames);
		DynamicObjectCollection zsxmByNames = TsateZspmAndZsxmBusiness.getZsxmByNames(zsxmNames);
		for (T vo : resp) {
			String zsxm = vo.getZsxm();
			String zspm = vo.getZspm();
			Long zsxmId = null;
			// The first item found with the same name gives the id. Without a match the id stays
			// null and is still passed on.
			Optional<DynamicObject> zsxmObj = zsxmByNames.stream().filter(zsxmByName -> zsxmByName.getString("name").equals(zsxm)).findFirst();
			if (zsxmObj.isPresent()) {
				zsxmId = zsxmObj.get().getLong("id");
			}
			List<DynamicObject> zspmObj = zspmByNames.stream().filter(zspmByName -> zspmByName.getString("name").equals(zspm)).collect(Collectors.toList());
			// Every category with the same name is passed, together with the item id, to choose
			// one category id.
			Long zspmId = TsateZspmAndZsxmBusiness.getZspmCheckTaxtype(zspmObj, zsxmId);
			checklist.add(buildBody(buildCommonData(zspmId, zsxmId, taxOrgId, vo), checklist, vo));
		}
		// The id is assigned only after every row has been added.
		groupInstance.set("id", DBUtils.getLongId(TABLE_NAME));
		return groupInstance;
	}

	@Override
	public DynamicObject buildBody(Map<String, Object> dataMap, DynamicObjectCollection checklist, T vo) {
		return TsateDeclareChecklistBusiness.newInstanceBody(checklist, dataMap);
	}

	@Override
	public void savaData(DynamicObject groupInstance) {
		// Saving relies on the group's "rqfz" date and "tasktype" id, so both must be set before
		// this call.
		TsateDeclareChecklistBusiness.savaGroupByCurrentMonth(groupInstance, groupInstance.getDate("rqfz"), groupInstance.getLong("tasktype"));
	}

}
