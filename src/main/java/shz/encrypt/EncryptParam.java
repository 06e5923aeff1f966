/*
 * Serializable set of public fields for encryption and signing: key size, cipher mode, random
 * generator choice, seed, IV and the signing and verifying keys.
 */
package shz.encrypt;

import java.io.Serializable;

/**
 * 加密参数
 */
public class EncryptParam implements Serializable {
    /**
     * A fixed serialVersionUID keeps stored forms readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 密钥大小：128、192或256
     */
    public int size;
    /**
     * 加密模式，如AES/CBC/PKCS5Padding
     */
    public String cipherModel;
    /**
     * 随机数生成器算法，如SHA1PRNG
     */
    public String rngAlgorithm;
    /**
     * 随机数生成器提供者，如SUN
     */
    public String provider;
    /**
     * 随机种子
     */
    public String seed;
    /**
     * 向量
     */
    public byte[] iv;
    /**
     * 签名密钥
     */
    public String signKey;
    /**
     * 验签公钥
     */
    public String publicKey;
}
