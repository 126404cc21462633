package kd.taxc.tsate.business;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * 参数设置
 */
public class TsatePramSettingBusiness {

    /**
     * The stored form of a tsate_param_setting value: Base64 of its UTF-8 bytes; null stays null.
     */
    public static String getEncodeValueInUpgrade(String value) {
        if (value == null) {
            return null;
        }
        return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }
}
