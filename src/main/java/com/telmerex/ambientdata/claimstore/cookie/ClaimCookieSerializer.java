/*
 * Turns a claim map into cookies by converting the URI keys to strings, writing the map as JSON,
 * encoding its UTF-8 bytes as Base64 and cutting the result into chunks of at most COOKIE_SIZE
 * bytes. Each chunk becomes a cookie named after the configured prefix with a counter suffix.
 * ClaimCookieDeserializer reverses this by concatenating the cookie values in list order, so the
 * returned order must be kept.
 */
package com.telmerex.ambientdata.claimstore.cookie;

import com.telmerex.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClaimCookieSerializer {
    private static final Logger LOG = LoggerFactory.getLogger(ClaimCookieSerializer.class);

    /**
     * Prefix for every cookie name; the chunk number is appended after a dot.
     */
    private final String adfCookieName;

    /**
     * The maximum number of bytes of the content of the Claims Cookies.
     */
    public static final int COOKIE_SIZE = 4000;

    public ClaimCookieSerializer(String cookieName) {
        this.adfCookieName = cookieName;
    }

    /**
     * Serialize a collection of claims and organizes them into the List of Cookies that will be sent in the response.
     * @param claims The claims to be serialized.
     * @return The list with the Claim Cookies.
     */
    public List<ClaimsCookie> serializeClaims(Map<URI, Object> claims) {
        List<ClaimsCookie> claimsCookies = new ArrayList<ClaimsCookie>();
        try {
            // A null or empty map produces an empty list, so no cookies are written.
            if (claims != null && claims.size() > 0) {
                LOG.debug("Starting to serialize {} claims that were received.", claims.size());

                String jsonSerializedClaims = serializeToJson(claims);

                byte[] encodedCookie = encodeToBase64(jsonSerializedClaims);

                claimsCookies = createClaimCookies(encodedCookie);

            } else {
                LOG.debug("The set of claims sent to be serialized was empty!");
            }

        } catch (UnsupportedEncodingException e) {
            // When encoding fails, the assignment on the createClaimCookies line is never reached,
            // so the method still returns the empty list.
            LOG.error("UTF-8 is not supported! Could not encode the claims.", e);
        }
        return claimsCookies;
    }

    private List<ClaimsCookie> createClaimCookies(byte[] encodedCookie) {
        List<ClaimsCookie> claimsCookies = new ArrayList<ClaimsCookie>();

        int index = 0;
        // Numbering starts at 1, giving names such as prefix.1 and prefix.2.
        int cookieCounter = 1;
        while (index < encodedCookie.length) {
            // The last chunk is cut off at the array length. For example, 9000 bytes give the
            // ranges 0–4000, 4000–8000 and 8000–9000, which makes three cookies.
            int endOfRange = index + COOKIE_SIZE < encodedCookie.length ? index + COOKIE_SIZE : encodedCookie.length;
            byte[] partialCookie = Arrays.copyOfRange(encodedCookie, index, endOfRange);
            claimsCookies.add(new ClaimsCookie(adfCookieName + "." + cookieCounter, partialCookie));
            LOG.trace("Created ClaimsCookie with name {} and value {}", adfCookieName + "." + cookieCounter, new String(partialCookie));
            index = endOfRange;
            cookieCounter++;
        }
        return claimsCookies;
    }

    private byte[] encodeToBase64(String serializedClaims) throws UnsupportedEncodingException {
        return Base64.encode(serializedClaims.getBytes("UTF-8"));
    }

    /**
     * JSON object keys must be strings; the deserializer turns them back into URIs with
     * URI.create.
     */
    private String serializeToJson(Map<URI, Object> claims) {
        // Convert the map of claims to a serialized json
        Map<String, Object> stringClaims = new HashMap<String, Object>();
        for (Map.Entry<URI, Object> claim : claims.entrySet()) {
            stringClaims.put(claim.getKey().toString(), claim.getValue());
        }

        JSONObject jsonObj = new JSONObject(stringClaims);
        String serializedClaims = jsonObj.toJSONString();

        LOG.trace("The resulting concatenated string with claim names and values: " + serializedClaims);
        return serializedClaims;
    }
}
