/*
 * Checks that hashString with the algorithm name "SHA1" gives the known lowercase hex SHA-1 digest
 * of "abc".
 */
package cmb;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MerchantCodeTest {
    // FIPS 180 的 SHA-1 测试向量 "abc"
    @Test
    public void sha1OfAbcMatchesPublishedVector() throws Exception {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", MerchantCode.hashString("abc", "SHA1"));
    }
}
