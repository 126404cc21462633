/*
 * Encrypts text with a public key read from the settings table (tsate_param_setting) on every
 * call. The key is Base64 X.509 and may contain line breaks. The ciphertext is returned as Base64,
 * and a missing key, bad Base64 or a crypto error ends in KDBizException with a localized message.
 */
package kd.taxc.tsate.common.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class RsaCryptTools {
    private static final String QXY_PUBLIC_KEY = "qxy_rsa_public_key";

    /**
     * RSA/ECB/PKCS1Padding with the QXY public key (setting qxy_rsa_public_key, Base64 X.509), Base64
     * output; null stays null.
     */
    public static String qxyDataEncrypt(String data) {
        if (data == null) {
            return null;
        }
        // Reads the settings on every call, with no caching, so a changed key takes effect on the
        // next call.
        String key = CommonInfoUtil.getCommonConfigInfo().get(QXY_PUBLIC_KEY);
        if (key == null || key.trim().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("未配置企享云公钥", "RsaCryptTools_0", "taxc-tsate-mservice", new Object[0]));
        }
        try {
            PublicKey publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(key.trim())));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // PKCS#1 v1.5 padding limits input to the key size in bytes minus 11, e.g. 245 UTF-8
            // bytes for a 2048-bit key. Longer text fails and is reported below. Random padding
            // makes the output differ between calls on the same text.
            return Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("企享云数据加密失败：%s", "RsaCryptTools_1",
                    "taxc-tsate-mservice", new Object[0]), e.getMessage()));
        }
    }
}
