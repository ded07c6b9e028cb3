/*
 * Checks the flow SDK's codec helpers on their own: the hex SHA-512 digest, byte-to-hex encoding,
 * the key-based cipher and the IMSI check.
 */
package com.unicom.xiaowo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.unicom.xiaowo.codec.binary.HexEncoder;
import com.unicom.xiaowo.digest.DigestUtil;
import com.unicom.xiaowo.inner.ipflow.tools.DeviceInfo;
import com.unicom.xiaowo.inner.ipflow.tools.crypto.CryptoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the SDK stands alone: nothing of the app starts it
public class FlowCodecTest {
    @Test
    public void digestIsHexSha512() {
        // The expected value is the lowercase hex SHA-512 of "abc": 64 bytes give 128 hex
        // characters.
        assertEquals("ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a"
                + "2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f", DigestUtil.hexDigest("abc"));
        // Each byte becomes two lowercase hex digits, with signed values read as unsigned: -1
        // gives ff and -128 gives 80.
        assertEquals("00ff7f80", HexEncoder.encode(new byte[]{0, -1, 127, -128}));
        // DeviceInfo.hash must give exactly what hexDigest gives for the same input.
        assertEquals(DigestUtil.hexDigest("0102030405cp10013.0app2001"), DeviceInfo.hash("0102030405cp10013.0app2001"));
    }

    @Test
    public void cipherRoundTripsAndMakesPhonesTwentyFourChars() throws Exception {
        String enc = CryptoUtils.encrypt("18612345678", "k3y");
        // An 11-digit phone number encrypts to 24 characters.
        assertEquals(24, enc.length());
        assertEquals("18612345678", CryptoUtils.decryptWithKey(enc, "k3y"));
        assertEquals("设置", CryptoUtils.decrypt(CryptoUtils.encrypt("设置")));
        // The key changes the ciphertext for the same input.
        assertNotEquals(enc, CryptoUtils.encrypt("18612345678", "other"));
        // An empty input decrypts to an empty string rather than failing.
        assertEquals("", CryptoUtils.decrypt(""));
        try {
            CryptoUtils.decrypt(enc, "other");
            fail("a wrong key must not decrypt");
        } catch (Exception expected) {
            // bad padding
        }
        // The two IMSIs differ only in their fifth digit, so that digit alone decides the result
        // here.
        assertEquals(true, DeviceInfo.isUnicomImsi("460061234567890"));
        assertEquals(false, DeviceInfo.isUnicomImsi("460001234567890"));
    }
}
