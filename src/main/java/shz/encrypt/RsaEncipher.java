/*
 * Holds one RSA key pair for the process and performs four RSA operations on caller-supplied key
 * bytes: public-key encrypt, private-key decrypt, private-key encrypt for signing, and public-key
 * decrypt for verifying. Each operation rebuilds its key from the encoded form, X.509 for public
 * keys and PKCS#8 for private keys, and creates a fresh Cipher, so it never touches the stored
 * pair. getInstance creates the instance lazily with double-checked locking, and initKeyPair
 * replaces the pair in place.
 */
package shz.encrypt;

import java.io.Serializable;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import shz.PRException;
import shz.msg.ServerFailure;

/**
 * 非对称加密：公钥加密，私钥解密；私钥签名(私钥加密)，公钥验签(公钥解密)
 *
 */
public final class RsaEncipher implements Serializable {
    private static final long serialVersionUID = 2157700228208207661L;
    private static final String KEY_ALGORITHM = "RSA";

    // 加密秘钥长度
    private int keySize;
    // rsa加密对密钥
    private KeyPair keyPair;

    /**
     * volatile makes the fully constructed instance visible to threads that read it outside the
     * synchronized block.
     */
    private static volatile RsaEncipher instance;

    private RsaEncipher(int keySize) {
        // Construction fails once instance exists, so only the first getInstance call can build
        // one.
        ServerFailure.IllegalStateException.requireNon(instance != null);
        initKeyPair(keySize);
    }

    public void initKeyPair(int keySize) {
        try {
            // keySize is remembered so the no-argument initKeyPair regenerates with the same
            // length; the old pair is replaced, not kept.
            this.keySize = keySize;
            // 实例化密钥对生成器
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
            keyPairGenerator.initialize(this.keySize);
            // 获取密钥对
            keyPair = keyPairGenerator.generateKeyPair();
        } catch (Throwable t) {
            throw PRException.of(t);
        }
    }

    public void initKeyPair() {
        initKeyPair(keySize);
    }

    /**
     * The first call fixes the key size, and later calls return the existing instance and ignore
     * keySize. For example, getInstance(2048) after getInstance() still yields a 1024-bit pair.
     */
    public static RsaEncipher getInstance(int keySize) {
        if (instance == null) {
            synchronized (RsaEncipher.class) {
                if (instance == null) {
                    instance = new RsaEncipher(keySize);
                }
            }
        }
        return instance;
    }

    public static RsaEncipher getInstance() {
        return getInstance(1024);
    }

    /**
     * Deserialisation returns the current singleton instead of the copy just read.
     */
    private Object readResolve() {
        return instance;
    }

    /**
     * 公钥加密
     */
    public byte[] encryptByPublicKey(byte[] data, byte[] publicKey) {
        try {
            // 实例化密钥工厂
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
            // 初始化公钥：密钥材料转换
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKey);
            // Public key bytes must be X.509-encoded, as getPublic().getEncoded() produces.
            PublicKey pubKey = keyFactory.generatePublic(x509KeySpec);
            // 数据加密：实例化Cipher对象，它用于完成实际的加密操作
            Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
            // doFinal processes a single RSA block, so data must fit within the key length less
            // the padding overhead.
            return cipher.doFinal(data);
        } catch (Throwable t) {
            throw PRException.of(t);
        }
    }

    /**
     * 私钥解密
     */
    public byte[] decryptByPrivateKey(byte[] data, byte[] privateKey) {
        try {
            // 实例化密钥工厂
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
            // 初始化私钥：密钥材料转换
            PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(privateKey);
            // Private key bytes must be PKCS#8-encoded, as getPrivate().getEncoded() produces.
            PrivateKey priKey = keyFactory.generatePrivate(pkcs8KeySpec);
            // 数据解密：实例化Cipher对象，它用于完成实际的解密工作
            Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
            cipher.init(Cipher.DECRYPT_MODE, priKey);
            return cipher.doFinal(data);
        } catch (Throwable t) {
            throw PRException.of(t);
        }
    }

    /**
     * 私钥加密
     */
    public byte[] encryptByPrivateKey(byte[] data, byte[] privateKey) {
        try {
            // 实例化密钥工厂
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
            // 初始化私钥：密钥材料转换
            PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(privateKey);
            PrivateKey priKey = keyFactory.generatePrivate(pkcs8KeySpec);
            // 数据加密：实例化Cipher对象，它用于完成实际的加密操作
            Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
            // Only decryptByPublicKey with the matching public key reverses this;
            // DefaultEncryptManager uses the two calls as signing and verification.
            cipher.init(Cipher.ENCRYPT_MODE, priKey);
            return cipher.doFinal(data);
        } catch (Throwable t) {
            throw PRException.of(t);
        }
    }

    /**
     * 公钥解密
     */
    public byte[] decryptByPublicKey(byte[] data, byte[] publicKey) {
        try {
            // 实例化密钥工厂
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
            // 初始化公钥：密钥材料转换
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKey);
            PublicKey pubKey = keyFactory.generatePublic(x509KeySpec);
            // 数据解密：实例化Cipher对象，它用于完成实际的解密工作
            Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
            cipher.init(Cipher.DECRYPT_MODE, pubKey);
            return cipher.doFinal(data);
        } catch (Throwable t) {
            throw PRException.of(t);
        }
    }

    public KeyPair getKeyPair() {
        // The returned pair is the current one; a later initKeyPair call replaces it.
        return keyPair;
    }
}
