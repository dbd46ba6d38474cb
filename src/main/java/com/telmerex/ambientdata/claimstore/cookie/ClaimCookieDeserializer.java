package com.telmerex.ambientdata.claimstore.cookie;

import com.telmerex.ambientdata.web.WebClaims;
import com.telmerex.util.ArrayUtils;
import com.telmerex.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minidev.json.parser.JSONParser;
import net.minidev.json.parser.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reverses ClaimCookieSerializer: joins the cookie parts, Base64-decodes them, parses JSON and
 * turns keys back into URIs.
 */
public class ClaimCookieDeserializer {

    private static final Logger LOG = LoggerFactory.getLogger(ClaimCookieDeserializer.class);

    /**
     * Reads a list of claims cookies and deserializes the claims contained in them.
     * 
     * @param cookies
     *            The set of cookies retrieved in the HTTP request.
     * @return A map with as key the URI of all the deserialized claims and as value the object that represents each claim.
     */
    public static Map<URI, Object> deserializeClaims(List<ClaimsCookie> cookies) {
        Map<URI, Object> claims = new HashMap<URI, Object>();

        // Only the first cookie is checked for content; later parts may be empty.
        if (containsCookie(cookies)) {
            LOG.debug("Found {} claims cookies.", cookies.size());

            try {
                // Cookies are split into several cookies when their content size is greater than a certain limit.
                // The concatenation of their contents gives back the initial cookie value.
                byte[] encodedCookieContent = recreateCookieContent(cookies);
                LOG.trace("Complete content to be decoded: " + new String(encodedCookieContent));

                String decodedCookieString = decodeBase64(encodedCookieContent);

                Map<String, Object> tempClaims = deserializeJson(decodedCookieString);

                // Assigned only after every step succeeds, so any caught failure returns an empty
                // map, never a partial one.
                claims = getUriClaims(tempClaims);

            } catch (UnsupportedEncodingException e) {
                LOG.error("Because UTF-8 is not supported could not decode the cookie values!", e);
            } catch (ParseException e) {
                LOG.error("Parse exception while trying to parse the json cookies!", e);
            } catch (IllegalArgumentException | ClassCastException | ArrayStoreException e) {
                // IllegalArgumentException comes from a key that is not a valid URI; the other two
                // come from converting headers and parameters.
                LOG.error("The claims cookies do not hold valid claims!", e);
            }
        } else {
            LOG.debug("The list of ClaimsCookies sent to be deserialized is empty!");
        }
        return claims;
    }

    private static byte[] recreateCookieContent(List<ClaimsCookie> cookies) {
        // Parts are joined in list order, so the list must already be in part order. The
        // serializer names them with suffixes .1, .2, and so on.
        byte[] encodedCookieContent = cookies.get(0).getValue();
        // If there are multiple cookies concatenate their values.
        for (int i = 1; i < cookies.size(); i++) {
            LOG.trace("Received ClaimsCookie with name {} and value {}", cookies.get(i).getName(), cookies.get(i).getValue());
            encodedCookieContent = ArrayUtils.concat(encodedCookieContent, cookies.get(i).getValue());
        }
        return encodedCookieContent;
    }

    private static Map<String, Object> deserializeJson(String decodedCookieString) throws ParseException {
        // Permissive mode also accepts input that is not strict JSON.
        JSONParser parser = new JSONParser(JSONParser.MODE_PERMISSIVE);
        Object deserializedCookie = parser.parse(decodedCookieString);
        // A top-level value other than an object, such as an array or a string, yields no claims
        // rather than an error.
        if (deserializedCookie instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> cookieMap = (Map<String, Object>) deserializedCookie;
            return cookieMap;
        } else {
            return new HashMap<String, Object>();
        }
    }

    private static String decodeBase64(byte[] encodedCookieContent) throws UnsupportedEncodingException {
        byte[] decodedCookieContent = Base64.decode(encodedCookieContent);
        String decodedCookieString = new String(decodedCookieContent, "UTF-8");
        LOG.trace("The claims string after decoding: {}", decodedCookieString);
        return decodedCookieString;
    }

    private static boolean containsCookie(List<ClaimsCookie> cookies) {
        return cookies != null && cookies.size() > 0 && cookies.get(0).getValue().length > 0;
    }

    private static Map<URI, Object> getUriClaims(Map<String, Object> claims) {
        Map<URI, Object> result = new HashMap<>();
        
        for (Map.Entry<String, Object> claim : claims.entrySet()) {
            URI claimKeyURI = URI.create(claim.getKey());
            // REQUEST_HEADERS and REQUEST_PARAMETERS need to be converted from map to Map<String, String[]>
            if (WebClaims.REQUEST_HEADERS.equals(claimKeyURI) || WebClaims.REQUEST_PARAMETERS.equals(claimKeyURI)) {
                result.put(claimKeyURI, convertParametersAndHeadersMap(claim.getValue()));
            } else {
                result.put(claimKeyURI, claim.getValue());
            }
        }
        return result;
    }

    private static Map<String, String[]> convertParametersAndHeadersMap(Object claims) {
        Map<String, String[]> result = new HashMap<>();
        // Convert the values from ArrayList into String[]
        @SuppressWarnings("unchecked")
        Map<String, ArrayList> tmpMap = (Map<String, ArrayList>) claims;
        for (String key : tmpMap.keySet()) {
            ArrayList<Object> params = tmpMap.get(key);
            // Throws ArrayStoreException if an element is not a String, e.g. a number.
            result.put(key, params.toArray(new String[params.size()]));
        }
        return result;
    }

}
