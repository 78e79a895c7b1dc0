package com.meizu.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meizu.cloud.pushsdk.util.SystemUtils;
import com.meizu.push.compress.CompressionUtils;
import com.meizu.push.crypto.CryptoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** F4: a frame body's compression and encryption come back as they went, and only with the same key. */
@RunWith(RobolectricTestRunner.class)
public class FrameCodecTest {
    static final byte[] BODY = ("{\"code\":4,\"title\":\"Weekly report\",\"data\":\"" + "steps ".repeat(60) + "\"}")
            .getBytes(StandardCharsets.UTF_8);

    @Test
    public void compressionAndEncryptionRoundTrip() {
        byte[] packed = CompressionUtils.compress(CompressionUtils.CompressType.SNAPPY, BODY);
        assertTrue(packed.length < BODY.length);
        assertArrayEquals(BODY, CompressionUtils.decompress(CompressionUtils.CompressType.SNAPPY, packed));
        assertArrayEquals(BODY, CompressionUtils.decompress(CompressionUtils.CompressType.NONE,
                CompressionUtils.compress(CompressionUtils.CompressType.NONE, BODY)));

        // keyless (AUTH frames, the Settings token) and keyed by the auth token (every later frame)
        byte[] noKey = CryptoManager.encrypt(CryptoManager.CryptoType.CRYPTO_NO_KEY, BODY);
        assertFalse(Arrays.equals(BODY, noKey));
        assertArrayEquals(BODY, CryptoManager.decrypt(CryptoManager.CryptoType.CRYPTO_NO_KEY, noKey));
        CryptoManager.setKey("3f2a9c");
        byte[] keyed = CryptoManager.encrypt(CryptoManager.CryptoType.CRYPTO1_WITH_KEY, BODY);
        assertArrayEquals(BODY, CryptoManager.decrypt(CryptoManager.CryptoType.CRYPTO1_WITH_KEY, keyed));
        CryptoManager.setKey("other");
        assertFalse(Arrays.equals(BODY, CryptoManager.decrypt(CryptoManager.CryptoType.CRYPTO1_WITH_KEY, keyed)));

        assertEquals("com.meizu.health", SystemUtils.decrypt(SystemUtils.encrypt("com.meizu.health")));
    }
}
