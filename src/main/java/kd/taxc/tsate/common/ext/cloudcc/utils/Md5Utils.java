/*
 * Digest helpers that return lowercase hex. getEncode hashes bytes with MD5 and getSignature
 * computes an HMAC-MD5 under the given key. Each returns 32 characters, two per digest byte, and
 * turns checked crypto errors into KDBizException.
 */
package kd.taxc.tsate.common.ext.cloudcc.utils;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.exception.KDBizException;

/**
 * cloudcc 签名：密钥为密码的 MD5（小写十六进制），签名为 HMAC-MD5（小写十六进制）
 */
public class Md5Utils {

    public static String getEncode(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (GeneralSecurityException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public static String getSignature(byte[] data, byte[] key) {
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(key, "HmacMD5"));
            return hex(mac.doFinal(data));
        } catch (GeneralSecurityException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // b & 0xff gives the unsigned value 0..255, so byte -1 becomes 255 and prints as "ff".
            // %02x pads values below 16, so 10 prints as "0a" and every byte yields exactly two
            // characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
