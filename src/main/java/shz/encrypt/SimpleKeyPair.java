/*
 * Immutable pair of key texts, one private and one public, exposed through getters.
 */
package shz.encrypt;

/**
 * 密钥对文本
 */
public final class SimpleKeyPair {
    /**
     * The fields are package-private, so code in shz.encrypt can read them directly.
     */
    final String privateKey;
    final String publicKey;

    public SimpleKeyPair(String privateKey, String publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public String getPublicKey() {
        return publicKey;
    }
}
