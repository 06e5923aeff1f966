/*
 * Keeps one RSA key pair for the server and uses it to exchange keys and to check request
 * signatures. The constructor loads the pair from files in the working directory, or generates and
 * saves a new pair when either key is absent or blank. resetKeyPair regenerates both keys. Keys
 * are held as encoded bytes and converted to and from text with encodeBytes and decodeString. sign
 * builds an MD5 digest from an object's field values plus a shared sign key, and checkSign can
 * first unwrap an RSA-encrypted signature before comparing it with that digest.
 */
package shz.encrypt;

import java.io.File;
import java.text.Collator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import shz.Coder;
import shz.FileHelp;
import shz.PropHelp;
import shz.ToList;
import shz.Validator;
import shz.msg.ClientFailure;

/**
 * 加密解密服务
 *
 */
public abstract class DefaultEncryptManager implements EncryptManager {

    // 非对称加密
    protected final RsaEncipher rsaEncipher;
    // 服务器私钥
    protected byte[] privateKey;
    // 服务器公钥
    protected byte[] publicKey;

    /**
     * The constructor calls the overridable getKeyPair and saveKeyPair, so overrides run before
     * any subclass field initializers and must not depend on them.
     */
    protected DefaultEncryptManager() {
        // RsaEncipher is a process-wide singleton, so its key pair is shared with every other
        // caller of getInstance.
        rsaEncipher = RsaEncipher.getInstance();

        SimpleKeyPair keyPair = getKeyPair();
        // Both stored keys must be non-blank; if either is missing, a fresh pair is generated and
        // both are saved.
        if (keyPair != null && !Validator.isBlank(keyPair.privateKey) && !Validator.isBlank(keyPair.publicKey)) {
            privateKey = decodeString(keyPair.privateKey);
            publicKey = decodeString(keyPair.publicKey);
        } else {
            rsaEncipher.initKeyPair();
            privateKey = rsaEncipher.getKeyPair().getPrivate().getEncoded();
            publicKey = rsaEncipher.getKeyPair().getPublic().getEncoded();
            saveKeyPair(new SimpleKeyPair(encodeBytes(privateKey), encodeBytes(publicKey)));
        }
    }

    /**
     * 从文件获取密钥
     */
    protected SimpleKeyPair getKeyPair() {
        try {
            String rsaKeyDir = System.getProperty("user.dir");
            // Keys are read from files named privateKey and publicKey under user.dir. All
            // whitespace is stripped so that line-wrapped text still decodes. Any read failure
            // yields null, which makes the constructor generate a new pair.
            String privateKey = FileHelp.readString(new File(rsaKeyDir, "privateKey")).replaceAll("\\s+", "");
            if (Validator.isBlank(privateKey)) {
                return null;
            }
            String publicKey = FileHelp.readString(new File(rsaKeyDir, "publicKey")).replaceAll("\\s+", "");
            if (Validator.isBlank(publicKey)) {
                return null;
            }
            return new SimpleKeyPair(privateKey, publicKey);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * 将密钥保存到文件
     */
    protected void saveKeyPair(SimpleKeyPair keyPair) {
        // Incomplete pairs are not written, so a blank key never replaces a file.
        if (keyPair == null || Validator.isBlank(keyPair.getPrivateKey()) || Validator.isBlank(keyPair.getPublicKey())) {
            return;
        }
        String rsaKeyDir = System.getProperty("user.dir");
        FileHelp.writeChars(new File(rsaKeyDir, "privateKey"), keyPair.getPrivateKey().toCharArray());
        FileHelp.writeChars(new File(rsaKeyDir, "publicKey"), keyPair.getPublicKey().toCharArray());
    }

    /**
     * 重置密钥，注意不一致的情况
     */
    public final void resetKeyPair() {
        // Data encrypted for or signed with the previous pair can no longer be handled, and the
        // saved key files are overwritten.
        rsaEncipher.initKeyPair();
        privateKey = rsaEncipher.getKeyPair().getPrivate().getEncoded();
        publicKey = rsaEncipher.getKeyPair().getPublic().getEncoded();
        saveKeyPair(new SimpleKeyPair(encodeBytes(privateKey), encodeBytes(publicKey)));
    }

    /**
     * 获取服务器端公钥
     */
    public final String getPublicKey() {
        return encodeBytes(publicKey);
    }

    public final String encryptKey(String key, String publicKey) {
        // The key text is encrypted with the caller-supplied public key, not the server's. When
        // that key is getPublicKey's value, decryptKey reverses it.
        return encodeBytes(rsaEncipher.encryptByPublicKey(stringToBytes(key), decodeString(publicKey)));
    }

    // 不允许获取
    protected final String decryptKey(String key) {
        return bytesToString(rsaEncipher.decryptByPrivateKey(decodeString(key), privateKey));
    }

    /**
     * 私钥签名
     */
    public final String sign(String signature) {
        // Encrypting with the private key serves as an RSA signature; checkSign reverses it with
        // decryptByPublicKey when EncryptParam carries the public key.
        return encodeBytes(rsaEncipher.encryptByPrivateKey(stringToBytes(signature), privateKey));
    }

    /**
     * Field values are joined in collator key order with no separator, after dropping the keys
     * null, sign and pl_sign. signKey is then appended and the text is MD5-hashed. For fields b=2,
     * a=1, sign=x, the hashed text is "12" followed by signKey.
     */
    @Override
    public String sign(EncryptParam encryptParam, Object data) {
        Map<String, String> map = PropHelp.fieldValueMap(data);

        // 以字典序按照key键对参数值拼接
        Set<String> keys = map.keySet();
        // 过滤null会出现的可能空的字段及签名字段
        List<String> keyList =
            ToList.explicitCollect(keys.stream().filter(k -> !"null".equals(k) && !"sign".equals(k) && !"pl_sign".equals(k)),
                keys.size());
        // 排序
        keyList.sort(Collator.getInstance(Locale.CHINA));
        // 获取参数
        return Coder.md5(stringToBytes(String.join("", ToList.explicitCollect(keyList.stream().map(map::get), keyList.size()))
            + encryptParam.signKey));
    }

    /**
     * 签名验证，未通过时抛出 ClientFailure.INVALID_SIGNATURE
     *
     * @param encryptParam
     *        加密参数
     * @param signature
     *        签名
     * @param data
     *        签名数据
     */
    @Override
    public final void checkSign(EncryptParam encryptParam, String signature, Object data) {
        if (Validator.nonBlank(encryptParam.publicKey)) {
            // When a public key is present, the incoming signature is first RSA-decrypted with it,
            // so the client must have produced it with the matching private key.
            signature =
                bytesToString(rsaEncipher.decryptByPublicKey(decodeString(signature), decodeString(encryptParam.publicKey)));
        }
        // requireNon fails with INVALID_SIGNATURE when the recomputed digest and the signature
        // differ.
        ClientFailure.INVALID_SIGNATURE.requireNon(!signatureMatches(sign(encryptParam, data), signature));
    }

    private static boolean signatureMatches(String expected, String actual) {
        if (expected == null || actual == null) {
            return Objects.equals(expected, actual);
        }
        // The length difference is folded into diff, and every character of expected is visited,
        // so the loop does not stop at the first mismatch. Missing characters of a shorter actual
        // count as 0. For example, "ab" against "abc" starts with diff 2^3=1 and fails.
        int diff = expected.length() ^ actual.length();
        for (int i = 0; i < expected.length(); i++) {
            diff |= expected.charAt(i) ^ (i < actual.length() ? actual.charAt(i) : 0);
        }
        return diff == 0;
    }
}
