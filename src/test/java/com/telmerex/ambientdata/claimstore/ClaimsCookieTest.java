/*
 * Serializes a map of claims into cookies and reads it back. A long text value makes the data
 * overflow into a second cookie, and a map of string arrays checks that nested values survive the
 * trip.
 */
package com.telmerex.ambientdata.claimstore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmerex.ambientdata.claimstore.cookie.ClaimCookieDeserializer;
import com.telmerex.ambientdata.claimstore.cookie.ClaimCookieSerializer;
import com.telmerex.ambientdata.claimstore.cookie.ClaimsCookie;
import com.telmerex.ambientdata.web.WebClaims;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Claims through the claims cookies and back.
 */
class ClaimsCookieTest {

    @Test
    void splitsClaimsIntoNumberedCookiesAndReadsThemBack() {
        URI text = URI.create("test:text");
        // 5000 characters are more than one cookie holds, so at least two cookies are needed.
        Map<URI, Object> claims = Map.of(
                text, "x".repeat(5000),
                WebClaims.REQUEST_PARAMETERS, Map.of("q", new String[] {"one", "two"}));

        // Cookie names are the base name with a dot and a running number from 1.
        List<ClaimsCookie> cookies = new ClaimCookieSerializer("TAFContext").serializeClaims(claims);
        assertEquals(List.of("TAFContext.1", "TAFContext.2"),
                cookies.stream().map(ClaimsCookie::getName).collect(Collectors.toList()));
        // A full first cookie is exactly COOKIE_SIZE bytes, and the rest goes to the next cookie.
        assertEquals(ClaimCookieSerializer.COOKIE_SIZE, cookies.get(0).getValue().length);
        // The first cookie carries only Base64 letters, digits, plus and slash, with no padding,
        // so the padding can only be in the last piece.
        assertTrue(new String(cookies.get(0).getValue()).matches("[A-Za-z0-9+/]+"));

        Map<URI, Object> read = ClaimCookieDeserializer.deserializeClaims(cookies);
        assertEquals("x".repeat(5000), read.get(text));
        // String arrays are compared by content, because equals on arrays only compares identity.
        @SuppressWarnings("unchecked")
        Map<String, String[]> parameters = (Map<String, String[]>) read.get(WebClaims.REQUEST_PARAMETERS);
        assertArrayEquals(new String[] {"one", "two"}, parameters.get("q"));
    }
}
