/*
 * Tests the symmetric Encipher, the RSA enciphers, and DefaultEncryptManager's key wrapping and
 * order signing. Every test runs with user.dir pointed at a JUnit temporary directory and restored
 * afterwards. Manager exposes the manager's decryptKey so that wrapped keys can be opened
 * directly. The tests expect managers created in the same run to share one public key, even after
 * resetKeyPair. They also expect bad sizes, modes, ciphertexts, signatures and stale keys to fail
 * with PRException.
 */
package shz.encrypt;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import shz.Coder;
import shz.PRException;
import shz.msg.ClientFailure;

public class EncryptTest {
    @TempDir
    Path dir;
    private String userDir;
    private final EncryptParam param = new EncryptParam();
    private final Order order = new Order();

    static class Manager extends DefaultEncryptManager {
        String open(String key) {
            return decryptKey(key);
        }
    }

    static class Order {
        String id = "7";
        int amount = 3;
    }

    @BeforeEach
    public void useTempDir() {
        // The old value is saved before the override so restoreDir can put it back and later tests
        // see the real working directory.
        userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", dir.toString());
        param.signKey = "k";
    }

    @AfterEach
    public void restoreDir() {
        System.setProperty("user.dir", userDir);
    }

    /**
     * Every call seeds SHA1PRNG from the SUN provider with the same "seed" and uses the same
     * 16-byte IV. This lets a second Encipher decrypt what the first one encrypted.
     */
    private static EncryptParam aes(int size) {
        EncryptParam param = new EncryptParam();
        param.size = size;
        param.cipherModel = "AES/CBC/PKCS5Padding";
        param.rngAlgorithm = "SHA1PRNG";
        param.provider = "SUN";
        param.seed = "seed";
        param.iv = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        return param;
    }

    @Test
    public void encipherRoundTrip() {
        byte[] data = "hello".getBytes(StandardCharsets.UTF_8);
        byte[] secret = new Encipher(aes(256)).encrypt(data);
        assertFalse(Arrays.equals(data, secret));
        assertArrayEquals(data, new Encipher(aes(256)).decrypt(secret));
    }

    @Test
    public void rsaRoundTripBothWays() {
        RsaEncipher rsa = RsaEncipher.getInstance();
        KeyPair pair = rsa.getKeyPair();
        byte[] pub = pair.getPublic().getEncoded(), pri = pair.getPrivate().getEncoded();
        byte[] data = "token".getBytes(StandardCharsets.UTF_8);
        // Both directions are checked: public-key encryption with private-key decryption, and
        // private-key encryption with public-key decryption.
        assertArrayEquals(data, rsa.decryptByPrivateKey(rsa.encryptByPublicKey(data, pub), pri));
        assertArrayEquals(data, rsa.decryptByPublicKey(rsa.encryptByPrivateKey(data, pri), pub));
    }

    @Test
    public void managerKeysAndSignature() {
        Manager manager = new Manager();
        assertEquals(manager.getPublicKey(), new Manager().getPublicKey());
        assertEquals("aes-key", manager.open(manager.encryptKey("aes-key", manager.getPublicKey())));
        String sign = manager.sign(param, order);
        // The expected digest is the MD5 of "37k": the order's amount 3, then its id 7, then the
        // sign key k.
        assertEquals(Coder.md5("37k".getBytes(StandardCharsets.UTF_8)), sign);
        manager.checkSign(param, sign, order);
        // Once a public key is set, checkSign is expected to accept the manager's one-argument
        // sign applied to the plain signature.
        param.publicKey = manager.getPublicKey();
        manager.checkSign(param, manager.sign(sign), order);
    }

    // mended: resetKeyPair copied the new key into the old array
    @Test
    public void resetKeyPairKeepsWorking() {
        Manager manager = new Manager();
        for (int i = 0; i < 10; i++) {
            // Each pass resets the key pair and checks both key wrapping and signing with the
            // fresh pair.
            manager.resetKeyPair();
            String key = "key-" + i;
            assertEquals(key, manager.open(manager.encryptKey(key, manager.getPublicKey())));
            param.publicKey = manager.getPublicKey();
            manager.checkSign(param, manager.sign(manager.sign(param, order)), order);
        }
        // After ten resets, a new Manager still reports the same public key.
        assertEquals(manager.getPublicKey(), new Manager().getPublicKey());
    }

    @Test
    public void encryptErrors() {
        // 100 is rejected as an AES key size, while 128 and 256 are accepted elsewhere. "AES"
        // alone is rejected as a cipher model, and five bytes of ciphertext fail to decrypt.
        assertThrows(PRException.class, () -> new Encipher(aes(100)));
        EncryptParam noMode = aes(128);
        noMode.cipherModel = "AES";
        assertThrows(PRException.class, () -> new Encipher(noMode));
        assertThrows(PRException.class, () -> new Encipher(aes(128)).decrypt(new byte[5]));
        Manager manager = new Manager();
        PRException bad = assertThrows(PRException.class, () -> manager.checkSign(param, "forged", order));
        assertSame(ClientFailure.INVALID_SIGNATURE, bad.msg());
        // A key wrapped before resetKeyPair no longer opens after it.
        String other = manager.encryptKey("x", manager.getPublicKey());
        manager.resetKeyPair();
        assertThrows(PRException.class, () -> manager.open(other));
    }
}
