/*
 * Static helpers that turn an object into JSON, can encrypt it with AES under a string key, and
 * sign or verify a message with HMAC-SHA256; decrypt and toObject run the same steps in reverse.
 * encrypt and decrypt use the GCM path when the algorithm name is exactly AES/GCM/NoPadding, and
 * otherwise the block path, which adds a 16-character random string and '&' before encrypting. A
 * GCM result is a 24-character Base64 IV followed by the Base64 ciphertext. Signatures cover the
 * nonce, timestamp, event type and encrypted text joined by '&', so signer and verifier must pass
 * the same four values. Date types are formatted through one static serializer configuration built
 * in the static initializer.
 */
package com.ixvifen.icf.connector.eventcallback.util;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.SimpleDateFormatSerializer;
import com.ixvifen.icf.connector.eventcallback.EventCallBackConfiguration;
import com.ixvifen.icf.framework.common.SecureRandomUtil;
import com.ixvifen.icf.framework.common.exceptions.ConfigurationException;

import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

public class DataSyncEventCallbackUtil {

    private static EventCallBackConfiguration configuration;

    public final static String SEPARATOR = "&";

    private final static Charset CHARSET = Charset.forName("UTF-8");

    private static final String SIGNATURE_ALGORITHM = "SHA1";

    private static final String ENCRYPT_KEY_ALGORITHM = "AES";

    private static final String HMAC_SHA256 = "HmacSHA256";

    private static final String JSON_DATE_PATTERN = "yyyy-MM-dd";

    private static final String JSON_TIME_PATTERN = "HH:mm:ss";

    private static final String JSON_DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private static final String JSON_TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    private static final String AES_GCM_NOPADDING = "AES/GCM/NoPadding";

    // 加密/解密算法 / 工作模式 / 填充方式
    private static final String AES_ECB_PKCS5PADDING = "AES/ECB/PKCS5Padding";

    /**
     * Given in bits, so every GCM ciphertext carries a 16-byte authentication tag at its end.
     */
    private static final int GCM_TAG_LENGTH = 128;

    private static SerializeConfig jsonSerializeConfig = new SerializeConfig();

    static {
        // Each Date subclass is registered on its own so it gets its own pattern. For example, a
        // Timestamp keeps its milliseconds and a java.sql.Date keeps only the day.
        jsonSerializeConfig.put(Date.class, new SimpleDateFormatSerializer(JSON_DATETIME_PATTERN));
        jsonSerializeConfig.put(Timestamp.class, new SimpleDateFormatSerializer(JSON_TIMESTAMP_PATTERN));
        jsonSerializeConfig.put(java.sql.Date.class, new SimpleDateFormatSerializer(JSON_DATE_PATTERN));
        jsonSerializeConfig.put(Time.class, new SimpleDateFormatSerializer(JSON_TIME_PATTERN));
    }


    /**
     * Builds the '&'-joined message and returns its Base64 HMAC-SHA256, which always has 44
     * characters because the digest is 32 bytes.
     */
    public static String signature(String signKey, String nonce, long timestamp,
                                   String eventType, String encryptData) {

        // 1. get sign message
        String message = getSignatureMessage(nonce, timestamp, eventType, encryptData);
        // 2. sign
        return doSignature(message, signKey);

    }

    public static boolean signatureVerify(String signKey, String nonce, long timestamp,
                                          String eventType, String encryptData, String signature) {

        // 1. get sign message
        String message = getSignatureMessage(nonce, timestamp, eventType, encryptData);
        // 2. verify
        return doSignatureVerify(message, signKey, signature);

    }

    public static String getSignatureMessage(String nonce, long timestamp,
                                             String eventType, String encryptData) {

        // An empty eventType is rejected, but a null nonce or null data becomes "", so null and ""
        // produce the same signature.
        if (eventType == null || eventType.isEmpty()) {
            throw new ConfigurationException("eventCallBack.configuration.property.empty", new String[]{"eventType"});
        }
        // Example: nonce "n", timestamp 5, eventType "add" and null data give "n&5&add&".
        return (nonce != null ? nonce : "") + SEPARATOR + timestamp + SEPARATOR + eventType + SEPARATOR + (encryptData != null ? encryptData : "");

    }

    /**
     * The key string's UTF-8 bytes are used directly as the HMAC key, so both ends must share the
     * exact same characters.
     */
    public static String doSignature(String message, String signKey) {
        if (signKey == null || signKey.isEmpty()) {
            throw new ConfigurationException("eventCallBack.configuration.property.empty", new String[]{"signKey"});
        }
        if (message == null || message.isEmpty()) {
            throw new ConfigurationException("eventCallBack.configuration.property.empty", new String[]{"message"});
        }
        try {
            Mac mac = Mac.getInstance(HMAC_SHA256);
            SecretKeySpec secretKey = new SecretKeySpec(signKey.getBytes(CHARSET), HMAC_SHA256);
            mac.init(secretKey);
            return Base64.getEncoder().encodeToString(mac.doFinal(message.getBytes(CHARSET)));
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw new ConfigurationException("eventCallBack.configuration.sign.error", e);
        }
    }

    public static boolean doSignatureVerify(String message, String signKey, String signature) {
        String newSignature = doSignature(message, signKey);
        // Recomputes the signature and compares it with MessageDigest.isEqual, whose time does not
        // depend on where the bytes differ. A null signature returns false, but an empty signKey
        // still throws from doSignature.
        return signature != null && MessageDigest.isEqual(newSignature.getBytes(CHARSET), signature.getBytes(CHARSET));
    }


    /**
     * Returns a new SHA-1 digest on each call; the signing methods in this class use HMAC-SHA256
     * instead.
     */
    public static MessageDigest getSignatureMessageDigest() {
        try {
            return MessageDigest.getInstance(SIGNATURE_ALGORITHM);
        } catch (Exception e) {
            throw new ConfigurationException("eventCallBack.configuration.sign.error", e);
        }
    }


    /**
     * When the key is null or empty, the plain JSON is returned unencrypted. Any algorithm name
     * other than the exact GCM one, including null, takes the else branch.
     */
    public static <T> String encrypt(T object, String encryptKey, String encryptAlgorithm) throws IllegalBlockSizeException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, InvalidAlgorithmParameterException {
        // 1. to json content
        String plainText = toJSON(object);
        if (encryptKey != null && !encryptKey.isEmpty()) {
            // 2. encrypt
            if (AES_GCM_NOPADDING.equals(encryptAlgorithm)) {
                return doEncryptForGCM(plainText, encryptKey, encryptAlgorithm);
            } else {
                StringBuilder stringBuilder = new StringBuilder();
                // The 16 random characters plus the separator make a 17-character prefix, which
                // decrypt removes with substring(17).
                stringBuilder.append(DataSyncEventCallbackUtil.generate(16));
                stringBuilder.append(SEPARATOR);
                stringBuilder.append(plainText);
                return doEncrypt(stringBuilder.toString(), encryptKey, encryptAlgorithm);
            }
        }
        return plainText;
    }

    public static <T> T decrypt(String cipherMessage, String encryptKey, TypeReference<T> type, String encryptAlgorithm) throws IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        // Null or empty input yields null without touching the key or the algorithm.
        if (cipherMessage == null || cipherMessage.isEmpty()) {
            return null;
        }

        // 1. decrypt
        String plainText = cipherMessage;
        // Without a key the message is taken as plain JSON, which matches what encrypt returns
        // when it has no key.
        if (encryptKey != null && !encryptKey.isEmpty()) {
            if (AES_GCM_NOPADDING.equals(encryptAlgorithm)) {
                plainText = doDecryptForGCM(cipherMessage, encryptKey, encryptAlgorithm);

            } else {
                // strip the 16-character random prefix and separator to get the json
                plainText = doDecrypt(cipherMessage, encryptKey, encryptAlgorithm);
                // Without this check, text shorter than 17 characters would make substring throw
                // an index error.
                if (plainText == null || plainText.length() < 17) {
                    throw new RuntimeException("Invalid decrypted data, its length must be greater than or equal to 17.");
                }
                plainText = plainText.substring(17);
            }
        }
        // 2. to object
        return toObject(type, plainText);
    }


    public static String toJSON(Object object) {
        // WriteMapNullValue writes null-valued fields as null instead of leaving them out.
        return JSONObject.toJSONString(object, jsonSerializeConfig, SerializerFeature.WriteMapNullValue);
    }

    public static <T> T toObject(TypeReference<T> type, String json) {
        // Empty JSON yields null, so decrypt can return null when the decrypted text is only the
        // 17-character prefix.
        if (json == null || json.isEmpty()) {
            return null;
        }
        return JSONObject.parseObject(json, type);
    }

    public static String doDecrypt(String cipherMessage, String encryptKey, String encryptAlgorithm)
            throws NoSuchAlgorithmException, InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException {
        if (encryptKey == null || encryptKey.isEmpty()) {
            throw new IllegalArgumentException("'encryptKey' must be not empty.");
        }
        if (cipherMessage == null) {
            return null;
        }
        // An empty algorithm name falls back to AES/ECB/PKCS5Padding in getEncryptCipher; the
        // cipher is initialised with the key alone and no IV.
        Cipher cipher = getEncryptCipher(encryptAlgorithm);
        cipher.init(Cipher.DECRYPT_MODE, getEncryptSecretKey(encryptKey));
        byte[] plainBytes = cipher.doFinal(Base64.getDecoder().decode(cipherMessage));
        return new String(plainBytes, CHARSET);
    }

    public static String doDecryptForGCM(String cipherMessage, String encryptKey, String encryptAlgorithm)
            throws NoSuchAlgorithmException, InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException, InvalidAlgorithmParameterException {
        if (encryptKey == null || encryptKey.isEmpty()) {
            throw new IllegalArgumentException("'encryptKey' must be not empty.");
        }
        if (cipherMessage == null) {
            return null;
        }
        Cipher cipher = getEncryptCipher(encryptAlgorithm);
        // The first 24 characters must be the IV that doEncryptForGCM wrote in front of the
        // ciphertext.
        if (cipherMessage.length() < 24) {
            throw new RuntimeException("Invalid decrypted data, its length must be greater than or equal to 24.");
        }
        // 24 Base64 characters decode to 18 bytes of IV; the remaining text is the ciphertext with
        // its tag, which doFinal checks before it returns any plaintext.
        byte[] iv = Base64.getDecoder().decode(cipherMessage.substring(0, 24));
        cipherMessage = cipherMessage.substring(24);
        cipher.init(Cipher.DECRYPT_MODE, getEncryptSecretKey(encryptKey), new GCMParameterSpec(GCM_TAG_LENGTH, iv));
        byte[] plainBytes = cipher.doFinal(Base64.getDecoder().decode(cipherMessage));
        return new String(plainBytes, CHARSET);
    }

    public static String doEncrypt(String plainMessage, String encryptKey, String encryptAlgorithm) throws NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, InvalidKeyException {
        if (encryptKey == null || encryptKey.isEmpty()) {
            throw new IllegalArgumentException("'encryptKey' must be not empty.");
        }
        if (plainMessage == null) {
            return null;
        }
        Cipher cipher = getEncryptCipher(encryptAlgorithm);
        byte[] bytes = plainMessage.getBytes(CHARSET);
        cipher.init(Cipher.ENCRYPT_MODE, getEncryptSecretKey(encryptKey));
        byte[] cipherBytes = cipher.doFinal(bytes);
        return Base64.getEncoder().encodeToString(cipherBytes);
    }

    public static String doEncryptForGCM(String plainMessage, String encryptKey, String encryptAlgorithm) throws NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, InvalidKeyException, InvalidAlgorithmParameterException {
        if (encryptKey == null || encryptKey.isEmpty()) {
            throw new IllegalArgumentException("'encryptKey' must be not empty.");
        }
        if (plainMessage == null) {
            return null;
        }
        Cipher cipher = getEncryptCipher(encryptAlgorithm);
        byte[] bytes = plainMessage.getBytes(CHARSET);
        // The codec used by generate holds only letters and digits, so all 24 characters are valid
        // Base64 and decode to 18 IV bytes. Sending those same characters as the prefix lets the
        // receiver rebuild the identical IV.
        String repIvStr = generate(24);
        byte[] iv = Base64.getDecoder().decode(repIvStr);
        cipher.init(Cipher.ENCRYPT_MODE, getEncryptSecretKey(encryptKey), new GCMParameterSpec(GCM_TAG_LENGTH, iv));
        byte[] cipherBytes = cipher.doFinal(bytes);
        String cipherContent = Base64.getEncoder().encodeToString(cipherBytes);
        // Output is the 24-character IV followed by the Base64 ciphertext with its 16-byte tag.
        return repIvStr + cipherContent;
    }


    public static Cipher getEncryptCipher(String encryptAlgorithm) {
        try {
            // Any failure to create the cipher, such as an unknown name, is rethrown as an
            // unchecked RuntimeException.
            return Cipher.getInstance(StringUtils.isEmpty(encryptAlgorithm) ? AES_ECB_PKCS5PADDING : encryptAlgorithm);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static SecretKeySpec getEncryptSecretKey(String encryptKey) throws NoSuchAlgorithmException {
        // AES accepts only 16, 24 or 32 key bytes, so any other UTF-8 length makes cipher.init
        // throw InvalidKeyException.
        return new SecretKeySpec(encryptKey.getBytes(CHARSET), ENCRYPT_KEY_ALGORITHM);
    }

    public static String generate(int length) {
        char[] codec = "1234567890ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();
        byte[] verifierBytes = new byte[length];
        SecureRandomUtil.getInstance().nextBytes(verifierBytes);

        char[] chars = new char[verifierBytes.length];
        for (int i = 0; i < verifierBytes.length; i++) {
            // Each random byte is taken as 0-255 and reduced modulo 62. For example, byte 0xFF
            // gives 255 % 62 = 7, which selects '8'.
            chars[i] = codec[(verifierBytes[i] & 0xFF) % codec.length];
        }

        return new String(chars);
    }


}
