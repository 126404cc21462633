/*
 * Builds outgoing tax message content and sends it. Most collection entry points follow the same
 * path: resolve a .vm template path, look up a collection class name in MessageConstant, create it
 * by reflection, let its doBusiness produce the data map, add fixed keys, and render the template
 * with VmTemplateUtils. The pay-data variant skips the collection class and renders a two-key map.
 * send runs collection first, then hands the message to an output adapter chosen by node type and
 * message type, and updates the retry count and status on the same MessageSend.
 */
package kd.taxc.tsate.msmessage.service;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.enums.tpo.ModelVersionEnum;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.msmessage.collection.BaseCollection;
import kd.taxc.tsate.msmessage.collection.BaseHistoryCollection;
import kd.taxc.tsate.msmessage.constant.MessageConstant;
import kd.taxc.tsate.msmessage.domain.MessageSend;
import kd.taxc.tsate.msmessage.exception.MessageException;
import kd.taxc.tsate.msmessage.out.BaseOutAdapter;
import kd.taxc.tsate.msmessage.util.VmTemplateUtils;

import org.apache.commons.io.FilenameUtils;

public class MessageService {

	/**
	 * Attempt limit for send: once dealtimes reaches this value, a result other than "success"
	 * marks the message as failed.
	 */
	private static final Integer DEAL_TIMES = 3;

	private static Log logger = LogFactory.getLog(MessageService.class);

	/**
	 * 采集
	 */
	public static String collection(MessageSend messageSend, String nsrsbh) throws MessageException {
		// The path is resolved before the collection runs; when no area info exists for the
		// business id it is null and is still passed to the template generator.
		String template = getTemplatePath(messageSend, nsrsbh);

		// The class name comes from the message type and business type; a null name means no
		// mapping is configured and stops with a MessageException.
		String collClassName = MessageConstant.getCollection(messageSend.getMsgtype(),
				messageSend.getBusinesstype());
		if (collClassName == null) {
			throw new MessageException(ResManager.loadKDString("未配置采集处理类", "MessageService_0",
					"taxc-tsate-mservice", new Object[0]));
		}
		BaseCollection collection = null;
		try {
			// Needs a public no-arg constructor; any reflection failure is rethrown with the class
			// name and the exception's simple name.
			collection = (BaseCollection) Class.forName(collClassName).newInstance();
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			throw new MessageException(ResManager.loadKDString("采集处理类[%1$s]实例化失败。%2$s", "MessageService_4",
					"taxc-tsate-mservice", new Object[] { collClassName, e.getClass().getSimpleName() }), e);
		}

		Map<Object, Object> map = collection.doBusiness(messageSend);
		// The creation date in year-month-day form is put after doBusiness, so it replaces any
		// value the collection left under the same key.
		map.put("tcvat_nsrxx_1_sbcreatetime", DateUtils.format(new Date(), "yyyy-MM-dd"));
		// 填充报文
		return VmTemplateUtils.generateFromTemplate(template, map);
	}

	/**
	 * Same lookup and collection as collection(), but returns the data map instead of rendering a
	 * template, so no template path or area lookup is done.
	 */
	public static Map<Object, Object> collectionWithoutTemplate(MessageSend messageSend, String nsrsbh) throws MessageException {

		String collClassName = MessageConstant.getCollection(messageSend.getMsgtype(),
				messageSend.getBusinesstype());
		if (collClassName == null) {
			throw new MessageException(ResManager.loadKDString("未配置采集处理类", "MessageService_0",
					"taxc-tsate-mservice", new Object[0]));
		}
		BaseCollection collection = null;
		try {
			collection = (BaseCollection) Class.forName(collClassName).newInstance();
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			throw new MessageException(ResManager.loadKDString("采集处理类[%1$s]实例化失败。%2$s", "MessageService_4",
					"taxc-tsate-mservice", new Object[] { collClassName, e.getClass().getSimpleName() }), e);
		}

		Map<Object, Object> map = collection.doBusiness(messageSend);
		map.put("tcvat_nsrxx_1_sbcreatetime", DateUtils.format(new Date(), "yyyy-MM-dd"));
		return map;
	}

	public static String collectionData(MessageSend messageSend, String djxh, String nsrsbh) throws MessageException {
		String template = getTemplatePath(messageSend, nsrsbh);
		String collClassName = MessageConstant.getCollection(messageSend.getMsgtype(),
				messageSend.getBusinesstype());
		// For the MODEL3 version the class name is replaced by a model-specific lookup, which may
		// itself be null and is then caught by the check below.
		if (ModelVersionEnum.MODEL3.getVersion().equals(messageSend.getVersion())) {
			collClassName = MessageConstant.getCollectionForModel(messageSend);
		}
		if (collClassName == null) {
			throw new MessageException(ResManager.loadKDString("未配置采集处理类", "MessageService_0",
					"taxc-tsate-mservice", new Object[0]));
		}
		BaseCollection collection = null;
		try {
			collection = (BaseCollection) Class.forName(collClassName).newInstance();
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			throw new MessageException(ResManager.loadKDString("采集处理类[%1$s]实例化失败。%2$s", "MessageService_4",
					"taxc-tsate-mservice", new Object[] { collClassName, e.getClass().getSimpleName() }), e);
		}
		Map<Object, Object> map = collection.doBusiness(messageSend);
		map.put("tcvat_nsrxx_1_djxh", djxh);
		map.put("tcvat_nsrxx_1_sbcreatetime", DateUtils.format(new Date(), "yyyy-MM-dd"));
		// 填充报文
		String content = VmTemplateUtils.generateFromTemplate(template, map);
		// Logs the whole rendered message, so the log holds the full request content.
		logger.info("vm报文日志：" + content);
		return content;
	}

	public static String collectionData(MessageSend messageSend, Map<String, String> otherMap, String djxh, String nsrsbh)
			throws MessageException {
		String template = getTemplatePath(messageSend, nsrsbh);
		String collClassName = MessageConstant.getCollection(messageSend.getMsgtype(),
				messageSend.getBusinesstype());
		if (collClassName == null) {
			throw new MessageException(ResManager.loadKDString("未配置采集处理类", "MessageService_0",
					"taxc-tsate-mservice", new Object[0]));
		}
		BaseCollection collection = null;
		try {
			collection = (BaseCollection) Class.forName(collClassName).newInstance();
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			throw new MessageException(ResManager.loadKDString("采集处理类[%1$s]实例化失败。%2$s", "MessageService_4",
					"taxc-tsate-mservice", new Object[] { collClassName, e.getClass().getSimpleName() }), e);
		}
		Map<Object, Object> map = collection.doBusiness(messageSend);
		map.put("tcvat_nsrxx_1_djxh", djxh);
		map.put("tcvat_nsrxx_1_sbcreatetime", DateUtils.format(new Date(), "yyyy-MM-dd"));
		// otherMap goes in last, so its entries override collected values, djxh and the creation
		// date when keys collide.
		map.putAll(otherMap);
		// 填充报文
		return VmTemplateUtils.generateFromTemplate(template, map);
	}

	/**
	 * 发送消息
	 */
	public static void send(MessageSend messageSend, String nsrsbh) throws MessageException {
		// Preset to "success"; the adapter must overwrite errormsg to report failure, since the
		// status check below compares against this text.
		messageSend.setErrormsg("success");
		// A null count is treated as 0 and incremented before sending, so it counts this attempt.
		// Example: count 2 becomes 3, and a failed send then sets status "fail"; count 0 becomes 1
		// and a failure leaves status unchanged.
		int dealTimes = messageSend.getDealtimes() == null ? 0 : messageSend.getDealtimes();
		messageSend.setDealtimes(dealTimes + 1);
		messageSend.setReqcontent(collection(messageSend, nsrsbh));
		String outAdapterName = MessageConstant.getOutAdapter(messageSend.getNodetype(), messageSend.getMsgtype());
		BaseOutAdapter outAdapter = null;
		try {
			outAdapter = (BaseOutAdapter) Class.forName(outAdapterName).newInstance();
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			throw new MessageException(ResManager.loadKDString("发送处理类[%1$s]实例化失败。%2$s", "MessageService_3",
					"taxc-tsate-mservice", new Object[] { outAdapterName, e.getClass().getSimpleName() }), e);
		}
		if (outAdapter != null) {
			outAdapter.send(messageSend);
		}

		// Below the limit a failure leaves status as it was, so the caller can call send again.
		if ("success".equals(messageSend.getErrormsg())) {
			messageSend.setStatus("success");
		} else if (messageSend.getDealtimes() >= DEAL_TIMES) {
			messageSend.setStatus("fail");
		}
	}

	/**
	 * No collection class is involved; the template receives only the request id as sblsh and the
	 * amount as amount.
	 */
	public static String collectionPayData(MessageSend messageSend, String requestId, String nsrsbh, BigDecimal ybtse)
			throws MessageException {
		String template = getTemplatePath(messageSend, nsrsbh);
		Map<Object, Object> map = new HashMap<Object, Object>();
		map.put("sblsh", requestId);
		map.put("amount", ybtse);
		// 填充报文
		return VmTemplateUtils.generateFromTemplate(template, map);
	}

	/**
	 * The history variant includes the supplier in the class lookup and builds its path without
	 * sub-business type or area. doBusiness works on the caller's map in place, and that same map
	 * is rendered.
	 */
	public static String collectionHistoryData(MessageSend messageSend, Map<String, Object> map, String nsrsbh)
			throws MessageException {
		String template = getTemplatePathForHistory(messageSend, nsrsbh);
		String collClassName = MessageConstant.getCollection(messageSend.getMsgtype(),
				messageSend.getBusinesstype(), messageSend.getSupplier());
		if (collClassName == null) {
			throw new MessageException(ResManager.loadKDString("未配置采集处理类", "MessageService_0",
					"taxc-tsate-mservice", new Object[0]));
		}
		BaseHistoryCollection collection = null;
		try {
			collection = (BaseHistoryCollection) Class.forName(collClassName).newInstance();
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			throw new MessageException(ResManager.loadKDString("采集处理类[%1$s]实例化失败。%2$s", "MessageService_2",
					"taxc-tsate-mservice", new Object[] { collClassName, e.getClass().getSimpleName() }), e);
		}
		collection.doBusiness(map);
		// 填充报文
		return VmTemplateUtils.generateFromTemplate(template, map);
	}

	/**
	 * 获取报文模版路径
	 */
	private static String getTemplatePath(MessageSend messageSend, String nsrsbh) {
		// Parts join as msgtype, "/" businesstype, "-" subtype, with a separator added only when
		// something precedes it. Example: "A", "B", "C" give "A/B-C"; with no msgtype, "B-C".
		String template = "";
		if (!isEmpty(messageSend.getMsgtype())) {
			template += messageSend.getMsgtype();
		}
		if (!isEmpty(messageSend.getBusinesstype())) {
			if (!isEmpty(template)) {
				template += "/";
			}
			template += messageSend.getBusinesstype();
		}
		if (!isEmpty(messageSend.getSubBusinesstype())) {
			if (!isEmpty(template)) {
				template += "-";
			}
			template += messageSend.getSubBusinesstype();
		}
		// 此处需根据业务区分地区，按照地区的文件明确区分
		DynamicObject areaObj = TsateChannelBusiness.getAreaInfo(Long.valueOf(messageSend.getBusinessid()));
		// businessid must parse as a Long; when no area record is found the method returns null
		// instead of a path.
		if (areaObj == null) {
			return null;
		}
		// Default location: message/<supplier>/<template>.vm.
		String templatePath = "message" + "/" + messageSend.getSupplier() + "/" + template + ".vm";
		// Special areas first try a folder named by the area's xzqh under the supplier folder.
		if (areaObj.getBoolean("isspecial")) {
			templatePath = "message" + "/" + messageSend.getSupplier() + "/" + areaObj.getString("xzqh") + "/"
					+ template + ".vm";
			try (InputStream inStream = Thread.currentThread().getContextClassLoader()
					.getResourceAsStream(FilenameUtils.normalize(templatePath))) {
				// The region file is probed on the context class loader's classpath; when absent
				// the default supplier-level path is used instead.
				if (inStream == null) {
					templatePath = "message" + "/" + messageSend.getSupplier() + "/" + template + ".vm";
				}
			} catch (Exception e) {
				// Failures while opening or closing the probe stream surface as KDBizException
				// carrying the original message.
				throw new KDBizException("getTemplatePath getFile fail" + e.getMessage());
			}
		}
		return templatePath;
	}

	private static String getTemplatePathForHistory(MessageSend messageSend, String nsrsbh) {
		String template = "";
		if (!isEmpty(messageSend.getMsgtype())) {
			template += messageSend.getMsgtype();
		}
		if (!isEmpty(messageSend.getBusinesstype())) {
			if (!isEmpty(template)) {
				template += "/";
			}
			template += messageSend.getBusinesstype();
		}
		// History templates always sit at the supplier level, with no area folder and no
		// sub-business suffix.
		return "message" + "/" + messageSend.getSupplier() + "/" + template + ".vm";
	}

	/**
	 * Null and whitespace-only strings both count as empty.
	 */
	public static boolean isEmpty(String str) {
		if (str == null) {
			return true;
		}
		return "".equals(str.trim());
	}
}
