/*
 * Turns a string into the lowercase hex digest of its GB2312 bytes under a named MessageDigest
 * algorithm.
 */
package cmb;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MerchantCode {
    // 以指定算法对字符串(GB2312编码)做摘要，返回十六进制串；算法未知时抛出异常
    public static String hashString(String src, String algorithm) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance(algorithm).digest(src.getBytes(Charset.forName("GB2312")));
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            // High nibble first; the & 0xF removes the sign bits that >> copies into negative
            // bytes, so byte 0xA9 gives "a9".
            hex.append(Character.forDigit((digest[i] >> 4) & 0xF, 16));
            hex.append(Character.forDigit(digest[i] & 0xF, 16));
        }
        return hex.toString();
    }
}
