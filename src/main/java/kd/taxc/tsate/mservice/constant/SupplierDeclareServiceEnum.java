/*
 * Maps a channel to a factory for its MessageSendService. getServiceBySupplierCode turns a code
 * into a SupplierEnum, and getServiceBySupplier scans the four constants for the one whose
 * supplier is the identical enum value. It then calls that constant's constructor reference, so
 * each lookup builds a fresh service instance.
 */
package kd.taxc.tsate.mservice.constant;

import java.util.function.Supplier;

import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.msmessage.service.CloudccMessageSendServiceImpl;
import kd.taxc.tsate.msmessage.service.MessageSendService;
import kd.taxc.tsate.msmessage.service.QxyMessageSendServiceImpl;
import kd.taxc.tsate.msmessage.service.SzyhMessageSendServiceImpl;
import kd.taxc.tsate.msmessage.service.YzfMessageSendServiceImpl;

/**
 * 通道对应的申报服务；没有服务的通道（zwy、gxsj）得到 null
 */
public enum SupplierDeclareServiceEnum {
    CLOUDCC(SupplierEnum.CLOUDCC, CloudccMessageSendServiceImpl::new),
    YZF(SupplierEnum.YZF, YzfMessageSendServiceImpl::new),
    SZYH(SupplierEnum.SZYH, SzyhMessageSendServiceImpl::new),
    QXY(SupplierEnum.QXY, QxyMessageSendServiceImpl::new);

    private final SupplierEnum supplier;
    /**
     * Holds a constructor reference, not an instance, so get() creates a new service on every call
     * and no service object is reused across lookups.
     */
    private final Supplier<MessageSendService> service;

    SupplierDeclareServiceEnum(SupplierEnum supplier, Supplier<MessageSendService> service) {
        this.supplier = supplier;
        this.service = service;
    }

    public static MessageSendService getServiceBySupplierCode(String code) {
        return getServiceBySupplier(SupplierEnum.valueOfCode(code));
    }

    public static MessageSendService getServiceBySupplier(SupplierEnum supplier) {
        for (SupplierDeclareServiceEnum value : values()) {
            if (value.supplier == supplier) {
                return value.service.get();
            }
        }
        // Callers must null-check before invoking, since any supplier without a constant here ends
        // up at this line.
        return null;
    }
}
