/*
 * Maps a message's type, supplier, declaration type and version to the collection services that
 * handle it. getServiceByMessageSend compares a MessageSend against every constant and returns the
 * list of the most specific match.
 */
package kd.taxc.tsate.msmessage.collection.datacollection;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.msmessage.collection.declare.DeclareFormDataCollection;
import kd.taxc.tsate.msmessage.collection.declare.LedgerDataCollection;
import kd.taxc.tsate.msmessage.domain.MessageSend;

public enum DataCollectionServiceEnum {
    /**
     * This constant sets neither a supplier nor a declaration type, so it can only match at the
     * two-field level of message type and version.
     */
    DECLARE_MODLE_3("declare", "3", Collections.singletonList(new DeclareFormDataCollection())),
    DECLARE_CJRJYBZJ_MODLE_3("declare", DeclareTypeEnum.TOTF_CJRJYBZJ, "3", Lists.newArrayList(new DeclareFormDataCollection(), new LedgerDataCollection()));
    private String msgType;
    /**
     * supplier and declareType stay null when a constant is built with a shorter constructor, and
     * the matching helpers treat null as no match.
     */
    private SupplierEnum supplier;
    private DeclareTypeEnum declareType; 
    private String version;
    /**
     * Each service instance is created once per constant, and the same list object is returned to
     * every caller.
     */
    private List<DataCollectionService> dataCollectionServices;

    public String getMsgType() {
        return msgType;
    }

    public SupplierEnum getSupplier() {
        return supplier;
    }

    public DeclareTypeEnum getDeclareType() {
        return declareType;
    }

    public String getVersion() {
        return version;
    }

    DataCollectionServiceEnum(String msgType, SupplierEnum supplier, DeclareTypeEnum declareType, String version, List<DataCollectionService> dataCollectionServices) {
        this.msgType = msgType;
        this.supplier = supplier;
        this.declareType = declareType;
        this.version = version;
        this.dataCollectionServices = dataCollectionServices;
    }

    DataCollectionServiceEnum(String msgType, DeclareTypeEnum declareType, String version, List<DataCollectionService> dataCollectionServices) {
        this.msgType = msgType;
        this.declareType = declareType;
        this.version = version;
        this.dataCollectionServices = dataCollectionServices;
    }

    DataCollectionServiceEnum(String msgType, String version, List<DataCollectionService> dataCollectionServices) {
        this.msgType = msgType;
        this.version = version;
        this.dataCollectionServices = dataCollectionServices;
    }

    public List<DataCollectionService> getDataCollectionServices() {
        return dataCollectionServices;
    }

    /**
     * 获取中接口数据采集服务
     * @param messageSend
     * @return
     */
    public static List<DataCollectionService> getServiceByMessageSend(MessageSend messageSend) {
        // Example: for msgtype "declare" and version "3", the first constant matches at level 2.
        // If businesstype also equals the TOTF_CJRJYBZJ code, the second constant matches at level
        // 3 and replaces that list with both services. Otherwise the first constant's single
        // service is kept, and a different msgtype yields an empty list.
        int level = 0;
        List<DataCollectionService> collectionServices = new ArrayList<>();
        for (DataCollectionServiceEnum serviceEnum: DataCollectionServiceEnum.values()) {
            Boolean msgEquals = msgEquals(messageSend, serviceEnum);
            Boolean supplierEquals = supplierEquals(messageSend, serviceEnum);
            Boolean declareTypeEquals = declareTypeEquals(messageSend, serviceEnum);
            Boolean versionEquals = versionEquals(messageSend, serviceEnum);
            List<DataCollectionService> dataCollectionServices = serviceEnum.getDataCollectionServices();
            if (msgEquals && supplierEquals && declareTypeEquals && versionEquals) {
                // 四个元素都满足，此时级别最高，直接返回
                return dataCollectionServices;
            } else if (msgEquals && declareTypeEquals && versionEquals && level < 3) {
                // 三个元素满足，且尚无更高级别的匹配时，采用其采集服务
                level = 3;
                // Because the checks use a strict "less than", an earlier constant at the same
                // level is kept over a later one.
                collectionServices = dataCollectionServices;
            } else if (msgEquals && versionEquals && level < 2) {
                // 两个元素满足，且尚无更高级别的匹配时，采用其采集服务
                level = 2;
                collectionServices = dataCollectionServices;
            }
        }
        return collectionServices;
    }

    private static Boolean versionEquals(MessageSend messageSend, DataCollectionServiceEnum serviceEnum) {
        // The comparison is called on the constant's value, so the message's version may be null
        // and simply fails to match.
        return serviceEnum.getVersion().equals(messageSend.getVersion());
    }

    private static Boolean declareTypeEquals(MessageSend messageSend, DataCollectionServiceEnum serviceEnum) {
        if (serviceEnum.getDeclareType() == null) {
            return false;
        }
        // The declaration type is matched through its code against the message's business type
        // field.
        return serviceEnum.getDeclareType().getCode().equals(messageSend.getBusinesstype());
    }

    private static Boolean supplierEquals(MessageSend messageSend, DataCollectionServiceEnum serviceEnum) {
        if (serviceEnum.getSupplier() == null) {
            return false;
        }
        // The supplier is matched by its name; neither constant declared here sets one, so a full
        // four-field match cannot occur with them.
        return serviceEnum.getSupplier().getName().equals(messageSend.getSupplier());
    }

    private static Boolean msgEquals(MessageSend messageSend, DataCollectionServiceEnum serviceEnum) {
        return serviceEnum.getMsgType().equals(messageSend.getMsgtype());
    }
}
