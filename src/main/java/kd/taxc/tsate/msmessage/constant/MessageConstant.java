/*
 * Holds message status and type codes and resolves the class names that handle a message.
 * Collection lookups try the most specific key first. That is "msgType.businessType", then, in the
 * supplier variant, "msgType_supplier", and finally the plain message type. They return null when
 * nothing matches. Outbound adapters resolve the same way by node type. getCollectionForModel
 * instead asks ServiceCollectionEunm by "msgtype_version" and returns an empty string on a miss.
 */
package kd.taxc.tsate.msmessage.constant;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.tsate.common.enums.taxservice.ServiceCollectionEunm;
import kd.taxc.tsate.msmessage.domain.MessageSend;

public class MessageConstant {

    public static final String MSG_STATUS_WAITING = "waiting";

    public static final String MSG_STATUS_FAIL = "fail";

    public static final String MSG_STATUS_SUCCESS = "success";

    private static final String NODE_TYPE_QINGDAO = "qingdao";

    public static final String MSG_TYPE = "declare";

    public static final String PAY_MSG_TYPE = "pay";

    public static final String HISTORY_TYPE = "history";
    
    public static final String QC_TYPE="qcxz";
    
    public static final String LSXZ_TYPE="lsxz";

    public static final String VERIFICATION_TYPE = "verification";
    
    public static final String VERIFICATION_TYPE_SZYH = "verification_szyh";
    
    public static final String VERIFICATION_TYPE_YZF = "verification_yzf";
    
    public static final String VERIFICATION_TYPE_ZWY = "verification_kd";
    
    public static final String VERIFICATION_TYPE_QXY = "verification_qxy";
    public static final String NoCallBackUrl = "-1";

    /**
     * Double-brace initialisation builds an anonymous HashMap subclass, hence the
     * serialVersionUID. No key here contains '.', so the dotted lookups below miss, and resolution
     * falls through to the later steps.
     */
    private static final Map<String, String> MSG_COLLECTION_MAP = new HashMap<String, String>() {

        private static final long serialVersionUID = 1L;

        {
            put(MSG_TYPE, "kd.taxc.tsate.msmessage.collection.SbbCollection");
            put(PAY_MSG_TYPE, "kd.taxc.tsate.msmessage.collection.CloudccPayCollection");
            put(HISTORY_TYPE, "kd.taxc.tsate.msmessage.collection.HistoryCollectionForKdImpl");
            put(QC_TYPE, "kd.taxc.tsate.msmessage.collection.HistoryCollectionForKdImpl");
            put(LSXZ_TYPE, "kd.taxc.tsate.msmessage.collection.HistoryCollectionForKdImpl");
            // Verification keys have the form "verification_" plus a supplier, which matches the
            // "msgType_supplier" key built in the three-argument getCollection.
            put(VERIFICATION_TYPE_SZYH, "kd.taxc.tsate.msmessage.collection.verification.VerificationCollectionForSzyhImpl");
            put(VERIFICATION_TYPE_YZF, "kd.taxc.tsate.msmessage.collection.verification.VerificationCollectionForYzfImpl");
            put(VERIFICATION_TYPE_ZWY, "kd.taxc.tsate.msmessage.collection.verification.VerificationCollectionForKdImpl");//扣点
            put(VERIFICATION_TYPE_QXY, "kd.taxc.tsate.msmessage.collection.verification.VerificationCollectionForQxyImpl");
        }

    };


    private static final Map<String, String> MSG_OUTADAPTER_MAP = new HashMap<String, String>() {

        private static final long serialVersionUID = 1L;

        {
            put(NODE_TYPE_QINGDAO, "kd.taxc.tsate.msmessage.out.QingDaoOutAdapter");
        }
    };

    /**
     * @param msgType 业务类型
     */
    public static String getCollection(String msgType, String businessType) {
        // Example: msgType "declare" with businessType "x" misses "declare.x" and then finds
        // "declare", which maps to SbbCollection.
        String coll =  MSG_COLLECTION_MAP.get(msgType + "." + businessType);
        if(coll == null) {
            coll = MSG_COLLECTION_MAP.get(msgType);
        }
        return coll;
    }

    public static String getCollection(String msgType, String businessType, String supplier) {
        String coll =  MSG_COLLECTION_MAP.get(msgType + "." + businessType);
        if(coll == null) {
            // Example: msgType "verification" with supplier "qxy" builds "verification_qxy" and
            // finds the Qxy implementation. A null supplier concatenates to "verification_null",
            // which misses, and the plain "verification" has no entry, so the result is null.
            coll = MSG_COLLECTION_MAP.get(msgType + "_" + supplier);
        }
        if(coll == null) {
            coll = MSG_COLLECTION_MAP.get(msgType);
        }
        return coll;
    }

    /**
     *
     * @param nodeType 节点类型
     * @param msgType 业务类型
     */
    public static String getOutAdapter(String nodeType, String msgType) {
        // Only "qingdao" is registered, so any other node type resolves to null.
        String adapter =  MSG_OUTADAPTER_MAP.get(nodeType + "." + msgType);
        if(adapter == null) {
            adapter = MSG_OUTADAPTER_MAP.get(nodeType);
        }
        return adapter;
    }
    
    /**
     * 根据 MessageSend 的消息类型和版本获取 申报消息转换类名
     * @return String 类名，未找到时为空字符串
     */
    public static  String getCollectionForModel(MessageSend messageSend) {
		// A null msgtype or version concatenates as the text "null", which yields an
		// identification like "declare_null".
		String businessIdentification = messageSend.getMsgtype()+"_"+messageSend.getVersion();
    	String classNameByIdentification = ServiceCollectionEunm.getClassNameByIdentification(businessIdentification);
    	if (StringUtil.isNotBlank(classNameByIdentification)) {
    		return classNameByIdentification;
    	}
    	
    	// A blank class name is also treated as not found and returns "".
    	return "";
    }
    
}
