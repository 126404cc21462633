/*
 * Maps the string codes "0" to "4" onto task lifecycle states, and valueOfCode turns a code back
 * into a constant by a linear scan.
 */
package kd.taxc.tsate.msmessage.service.qxy.constant;

import java.util.Arrays;
import java.util.Optional;

public enum QxyBusinessStatusEnum {
    NOTSTART("0", "task not start"),
    RUNNING("1", "task running"),
    FAILD("2", "task failed"),
    SUCCESS("3", "task success"),
    CANCELSUCCESS("4", "task cancel success");

    private String code;
    private String descr;

    QxyBusinessStatusEnum(String code, String descr) {
        this.code = code;
        this.descr = descr;
    }

    public String getCode() {
        return code;
    }

    public String getDescr() {
        return descr;
    }

    /**
     * Returns null rather than throwing when nothing matches. For example "5", " 3" or a null code
     * all give null, since equals(null) is false.
     */
    public static QxyBusinessStatusEnum valueOfCode(String code) {
        Optional<QxyBusinessStatusEnum> op = Arrays.stream(values())
                .filter(item -> item.code.equals(code))
                .findFirst();
        return op.isPresent() ? op.get() : null;
    }

}
