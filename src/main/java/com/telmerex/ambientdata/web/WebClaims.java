/*
 * Holds URI constants that name web-related claims, such as request URI, headers, parameters,
 * cookies, server variables, session and tracking identifiers, and response headers. Each is an
 * opaque URI under a single scheme, created once when the class loads, and is meant to be used as
 * a key when reading or writing claims. The private constructor keeps the class from being
 * instantiated.
 */
package com.telmerex.ambientdata.web;

import java.net.URI;

/**
 * A collection of well-known Web related claim URIs.
 */
public final class WebClaims {

    private WebClaims() {
    }

    public static final URI REQUEST_URI = URI.create("taf:request:uri");
    public static final URI REQUEST_FULL_URL = URI.create("taf:request:full_url");
    public static final URI REQUEST_HEADERS = URI.create("taf:request:headers");
    public static final URI RESPONSE_HEADERS = URI.create("taf:response:headers");
    public static final URI REQUEST_PARAMETERS = URI.create("taf:request:parameters");
    public static final URI REQUEST_COOKIES = URI.create("taf:request:cookies");
    public static final URI SERVER_VARIABLES = URI.create("taf:server:variables");
    public static final URI SESSION_ID = URI.create("taf:session:id");
    public static final URI TRACKING_ID = URI.create("taf:tracking:id");
    public static final URI SESSION_ATTRIBUTES = URI.create("taf:session:attributes");
    public static final URI DEFAULT_COOKIE_CLAIM = URI.create("taf:response:cookie:generation");
    public static final URI COOKIE_FORWARDING_CLAIM = URI.create("taf:claim:contentdelivery:webservice:client:AllowedCookieForwarding");
}
