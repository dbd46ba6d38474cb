package com.telmerex.crypto;

import com.telmerex.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class HashDigestUtil {

    private HashDigestUtil() {
    }

    /**
     * Calculates the keyed digest (a javax.crypto.Mac algorithm such as HmacSHA256) of the bytes.
     *
     * @return the digest in Base64
     */
    public static String calculateDigest(String key, String algorithm, byte[] bytes) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(algorithm);
        // The key is the UTF-8 bytes of the text, under the same algorithm name as the Mac; a null
        // key throws NullPointerException.
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
        // Base64 output is pure ASCII. A 32-byte HmacSHA256 digest gives 44 characters.
        return new String(Base64.encode(mac.doFinal(bytes)), StandardCharsets.US_ASCII);
    }
}
