/*
 * Symmetric encryption with a key built from EncryptParam. initKey checks the key size and the
 * algorithm/mode/padding transformation, seeds a SecureRandom from the parameter's seed, generates
 * the secret key and creates one Cipher. encrypt and decrypt reinitialise that one Cipher on each
 * call and add an IV only when one is configured.
 */
package shz.encrypt;

import java.io.Serializable;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import shz.PRException;
import shz.msg.ServerFailureMsg;

/**
 * 对称加解密
 *
 */
public final class Encipher implements Serializable {
    private static final long serialVersionUID = 2572501969031261484L;

    // 入参
    private EncryptParam encryptParam;
    // java加密密钥
    private Key key;
    // 加密解密器
    private Cipher cipher;

    public Encipher(EncryptParam encryptParam) {
        initKey(encryptParam);
    }

    public void initKey(EncryptParam encryptParam) {
        // Only 128, 192 and 256-bit key sizes are accepted.
        ServerFailureMsg.requireNon(encryptParam.size != 128 && encryptParam.size != 192 && encryptParam.size != 256, "不支持的密钥大小");
        // The transformation must have exactly three slash-separated parts, e.g.
        // "AES/CBC/PKCS5Padding", and its first part names the key algorithm.
        String[] split = encryptParam.cipherModel.split("/");
        ServerFailureMsg.requireNon(split.length != 3, "不支持的加密模式");
        this.encryptParam = encryptParam;
        try {
            // 获取密钥生成器
            KeyGenerator keyGen = KeyGenerator.getInstance(split[0]);
            // 指定随机数生成器算法及提供者
            SecureRandom random = SecureRandom.getInstance(encryptParam.rngAlgorithm, encryptParam.provider);
            // 设置随机种子
            random.setSeed(encryptParam.seed.getBytes());
            // The seed is applied before keyGen.init, so the key is drawn from the seeded
            // generator of the named algorithm and provider.
            keyGen.init(encryptParam.size, random);
            // 获取密钥
            key = new SecretKeySpec(keyGen.generateKey().getEncoded(), split[0]);
            // 创建密码器
            cipher = Cipher.getInstance(encryptParam.cipherModel);
        } catch (Throwable t) {
            // Any failure, such as an unknown algorithm or provider, is rethrown through
            // PRException.of.
            throw PRException.of(t);
        }
    }

    public byte[] encrypt(byte[] data) {
        try {
            // An absent or empty IV initialises the cipher without parameters; a configured IV is
            // used unchanged on every call.
            if (encryptParam.iv == null || encryptParam.iv.length == 0) {
                // 初始化模式密钥
                cipher.init(Cipher.ENCRYPT_MODE, key);
            } else {
                // 初始化模式密钥与向量
                cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(encryptParam.iv));
            }
            // 加密数据
            return cipher.doFinal(data);
        } catch (Throwable t) {
            throw PRException.of(t);
        }
    }

    public byte[] decrypt(byte[] data) {
        try {
            if (encryptParam.iv == null || encryptParam.iv.length == 0) {
                // 初始化模式密钥
                cipher.init(Cipher.DECRYPT_MODE, key);
            } else {
                // 初始化模式密钥与向量
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(encryptParam.iv));
            }
            // Decryption mirrors encrypt, so the IV configured here must be the one used when
            // encrypting.
            return cipher.doFinal(data);
        } catch (Throwable t) {
            throw PRException.of(t);
        }
    }

}
