/*
 * Fetches tax and fee type approval data for a taxpayer through the message service and turns the
 * returned XML into a map taken from its "Root" element. That map is then saved through the tctb
 * TaxtypeCardService, and the same service is asked to compare the saved record. dataConversion
 * calls doDataCollection, and its returned map is the input that saveAndCompareData expects. Each
 * failing step ends in a KDBizException with a localized message.
 */
package kd.taxc.tsate.msmessage.helper.sfzhdxx;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.tsate.common.constant.RequestResult;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.msmessage.domain.MessageSend;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.exception.MessageException;
import kd.taxc.tsate.msmessage.service.MessageService;
import kd.taxc.tsate.msxml.util.XmlTJsonUtil;

public class TsateSfzhdxxHelper {

	private static final Log logger = LogFactory.getLog(TsateSfzhdxxHelper.class);
	
	
	/**
	 * 下载数据收集
	 * @param vo
	 * @param approvedData
	 * @param supplier
	 */
	public static String doDataCollection(SBMessageBaseVo vo, Map<String, Object> approvedData, SupplierEnum supplier) {
		//基数所需参数信息
		MessageSend send = new MessageSend();
		// Both the message type and the business type are fixed to "verification". The other send
		// fields come from the vo and from the supplier's name.
		send.setMsgtype("verification");
		send.setBusinessid(vo.getBusinessId());
		send.setBusinesstype("verification");
		send.setNsrType(vo.getType());
		send.setNodetype(vo.getSbdq());
		send.setSupplier(supplier.getName());
		try {
			return MessageService.collectionHistoryData(send, approvedData, vo.getNsrsbh());
		} catch (MessageException e) {
			logger.error(ExceptionUtil.toString(e));
			throw new KDBizException(ResManager.loadKDString("税费种核定信息下载调用失败: 转换下载数据错误 %1$s", "TsateSfzhdxxHelper_0", "taxc-tsate-mservice",  e.getErrorMsg()));
		}
	}
	
	/**
	 * 保存返回的数据并且对比差异
	 * @param sfzhdMap
	 * @param org
	 * @param recordId
	 */
	public static void saveAndCompareData(Map<String, Object> sfzhdMap, String org, Long recordId) {
		Map<String, Object> saveMap = new HashMap<>();
		// org must be a decimal number string. Long.valueOf throws NumberFormatException
		// otherwise, before any service is called.
		saveMap.put("orgId", Long.valueOf(org));
		logger.info("保存税种核定信息任务开始" + recordId);
		String response = (String)DispatchServiceHelper.invokeBizService("taxc",
				"tctb", "TaxtypeCardService", "save", new Object[] { SerializationUtils.toJsonString(sfzhdMap), SerializationUtils.toJsonString(saveMap) });
		logger.info("下载税种核定信息任务完成" + response );
		// An empty response stops the flow before parsing, since there is no result to
		// deserialize.
		if(EmptyCheckUtils.isEmpty(response)) {
			throw new KDBizException(ResManager.loadKDString("下载税种核定信息任务保存返回为空", "TsateSfzhdxxHelper_1", "taxc-tsate-mservice"));
		}
		RequestResult result = SerializationUtils.fromJsonString(response, RequestResult.class);
		if (!result.getSuccess()) {
            throw new KDBizException(ResManager.loadKDString("下载税种核定信息任务保存失败%1$s", "TsateSfzhdxxHelper_2", "taxc-tsate-mservice", result.getMessage()));
        }
		// The comparison works on result.getData(), which is the record returned by the save, not
		// on sfzhdMap. It is sent together with isAuto set to "1".
		Map<String, String> extensionParams = new HashMap<>();
		extensionParams.put("isAuto", "1");
		logger.info("开始进行差异比对----" + recordId);
		// A compare result that reports failure is raised like a failed save.
		String compareResponse = (String)DispatchServiceHelper.invokeBizService("taxc",
				"tctb", "TaxtypeCardService", "compare", new Object[] { SerializationUtils.toJsonString(result.getData()), SerializationUtils.toJsonString(extensionParams) });
		RequestResult compareResult = SerializationUtils.fromJsonString(compareResponse, RequestResult.class);
		if (!compareResult.getSuccess()) {
			throw new KDBizException(ResManager.loadKDString("税种核定信息差异比对失败%1$s", "TsateSfzhdxxHelper_4", "taxc-tsate-mservice", compareResult.getMessage()));
		}
		logger.info("差异比对成功");
	}
	
	
	/**
	 * 数据转换
	 * @param vo
	 * @param approvedData
	 * @param supplier
	 */
	public static Map<String, Object> dataConversion(SBMessageBaseVo vo, Map<String, Object> approvedData, SupplierEnum supplier) {
		String sfzhdData = doDataCollection(vo, approvedData, supplier);
		// The XML string is parsed into a map and only the entry under "Root" is kept. XML with a
		// different root element, or with an empty Root, therefore ends in the "转换后无数据" error.
		Map<String, Object> sfzhdRootMap = XmlTJsonUtil.xml2ObjectMap(sfzhdData);
		Map<String, Object> sfzhdMap = (Map<String, Object>)sfzhdRootMap.get("Root");
		if(CollectionUtils.isEmpty(sfzhdMap)) {
			throw new KDBizException(ResManager.loadKDString("转换后无数据", "TsateSfzhdxxHelper_3", "taxc-tsate-mservice"));
		}
		return sfzhdMap;
	}
}
