/*
 * Checks how values are signed and checked with the DigestKey of the default test configuration.
 * The expected signature is built on its own with the JDK Mac, so the processor's output is
 * compared against an independent result.
 */
package com.telmerex.ambientdata.processing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmerex.ambientdata.AmbientDataContext;
import com.telmerex.ambientdata.web.WebContext;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Signed values with the DigestKey of the test configuration and no grace period.
 */
class SignedValuesTest {

    @BeforeAll
    static void setContext() {
        AmbientDataContext.setContext(new WebContext());
    }

    @Test
    void signsValuesWithHmacSha256AndChecksThem() throws Exception {
        HTTPHeaderProcessor processor = new HTTPHeaderProcessor();
        // The expected header is the value, then "&digest_", then the standard Base64 of
        // HMAC-SHA256 over the value's UTF-8 bytes, keyed with the UTF-8 bytes of "test-key".
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("test-key".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String expected = "visitor&digest_" + Base64.getEncoder().encodeToString(mac.doFinal("visitor".getBytes(StandardCharsets.UTF_8)));

        String signed = processor.createValidHttpHeader("visitor");
        assertEquals(expected, signed);
        assertTrue(processor.validateHttpHeader(signed));
        // Signing a value that is already signed returns it unchanged, so nothing gets a second
        // digest.
        assertEquals(signed, processor.createValidHttpHeader(signed));
        // cleanContent strips the digest suffix and returns the bare value.
        assertEquals("visitor", processor.cleanContent(signed));
    }

    @Test
    void refusesForgedAndMissingDigests() throws Exception {
        HTTPHeaderProcessor processor = new HTTPHeaderProcessor();
        // The value of a real signature is swapped, so the digest no longer matches the value it
        // carries.
        String forged = processor.createValidHttpHeader("other").replace("other", "visitor");

        assertTrue(processor.isValidationActive());
        assertFalse(processor.validateHttpHeader(forged));
        // A value with no digest at all, and one whose digest is not a valid signature, are both
        // refused.
        assertFalse(processor.validateHttpHeader("visitor"));
        assertFalse(processor.validateHttpHeader("visitor&digest_a_b"));
    }
}
