/*
 * Static helpers for an MD5 hex digest and for URL decoding that keeps plus signs; checked JDK
 * exceptions are rethrown through PRException.of.
 */
package shz;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 编码工具
 */
public final class Coder {
    private Coder() {
        throw new IllegalStateException();
    }

    /**
     * @return 32位小写十六进制md5
     */
    public static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder(32);
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes))
                sb.append(String.format("%02x", b & 0xFF));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw PRException.of(e);
        }
    }

    /**
     * url解码，'+'保持原样（用于路径）
     */
    public static String urlDecode(String s, Charset charset) {
        try {
            // URLDecoder would read '+' as a space. Escaping it first as %2B makes it decode back
            // to '+', so a+b stays a+b.
            return URLDecoder.decode(s.replace("+", "%2B"), charset.name());
        } catch (UnsupportedEncodingException e) {
            throw PRException.of(e);
        }
    }
}
