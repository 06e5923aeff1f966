package shz.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * 加密解密服务规范
 */
public interface EncryptManager {

    /**
     * 签名
     *
     * @param encryptParam 加密参数
     * @param data         签名数据
     * @return 签名
     */
    String sign(EncryptParam encryptParam, Object data);

    /**
     * 签名验证
     *
     * @param encryptParam 加密参数
     * @param signature    签名
     * @param data         签名数据
     */
    void checkSign(EncryptParam encryptParam, String signature, Object data);

    default String encodeBytes(byte[] bytes) {
        // Standard Base64 alphabet with padding, not the URL-safe one.
        return Base64.getEncoder().encodeToString(bytes);
    }

    default byte[] decodeString(String str) {
        // Invalid Base64 raises IllegalArgumentException.
        return Base64.getDecoder().decode(str);
    }

    default byte[] stringToBytes(String str) {
        // Fixed to UTF-8 so both sides convert the same way.
        return str.getBytes(StandardCharsets.UTF_8);
    }

    default String bytesToString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
