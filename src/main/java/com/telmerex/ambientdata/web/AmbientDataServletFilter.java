package com.telmerex.ambientdata.web;

import com.telmerex.ambientdata.AmbientDataConfig;
import com.telmerex.ambientdata.AmbientDataContext;
import com.telmerex.ambientdata.AmbientDataException;
import com.telmerex.ambientdata.CookieConfig;
import com.telmerex.ambientdata.Engine;
import com.telmerex.ambientdata.EngineFactory;
import com.telmerex.ambientdata.claimstore.ClaimStore;
import com.telmerex.ambientdata.claimstore.cookie.ClaimCookieDeserializer;
import com.telmerex.ambientdata.claimstore.cookie.ClaimsCookie;
import com.telmerex.ambientdata.claimstore.providers.ClaimStoreProvider;
import com.telmerex.ambientdata.claimstore.providers.ClaimStoreProviderFactory;
import com.telmerex.ambientdata.processing.ClaimValueScope;
import com.telmerex.ambientdata.processing.HTTPHeaderProcessor;
import com.telmerex.ambientdata.web.filter.WhiteListFilter;
import com.telmerex.ambientdata.web.filter.WhiteListFilterFactory;
import com.telmerex.security.UnauthorizedException;
import com.telmerex.util.StringUtils;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the Ambient Data Framework in front of the pages of a web application: keeps a claim store per
 * session, fills it from each request and runs the claim processors at session start, request start
 * and request end.
 */
public class AmbientDataServletFilter implements Filter {

    private static final Logger LOG = LoggerFactory.getLogger(AmbientDataServletFilter.class);
    /**
     * Prefixed with the InstanceID in doFilter, so two instances in one application keep separate
     * stores in the same session.
     */
    private static final String CLAIM_STORE_ATTRIBUTE = "ClaimStore";
    /**
     * One year in seconds: 60 * 60 * 24 * 365 = 31,536,000.
     */
    private static final int TRACKING_COOKIE_MAX_AGE = 60 * 60 * 24 * 365;

    private AmbientDataConfig config;
    private Engine engine;
    private ClaimStoreProvider claimStoreProvider;
    private RequestValidator requestValidator;
    private WhiteListFilter whiteListFilter;
    private HTTPHeaderProcessor headerProcessor;
    private CookieConfig trackingCookie;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // The context must be set before the configuration is read, since the configuration is
        // taken from it.
        AmbientDataContext.setContext(new WebContext());
        config = AmbientDataContext.getAmbientDataConfig();
        // A configuration that could not be loaded leaves null here, and the filter refuses to
        // start rather than serve requests without one.
        if (config == null) {
            throw new ServletException("The Ambient Data Framework configuration could not be loaded");
        }
        try {
            engine = EngineFactory.newEngine();
            // Falls back to the default Java provider when the configuration names none.
            claimStoreProvider = ClaimStoreProviderFactory.newClaimStoreProvider(config,
                    ClaimStoreProviderFactory.DEFAULT_JAVA_CLAIM_STORE_PROVIDER);
            requestValidator = RequestValidatorFactory.newRequestValidator();
            whiteListFilter = WhiteListFilterFactory.newWhiteListFilter();
            headerProcessor = new HTTPHeaderProcessor();
        } catch (Exception e) {
            throw new ServletException("Unable to start the Ambient Data Framework", e);
        }
        trackingCookie = config.getCookieConfiguration(CookieConfig.CookieType.TRACKING);
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        // The path within the application, so excluded paths are set without the context path:
        // "/app/static/a.css" under context "/app" gives "/static/a.css".
        String path = request.getRequestURI().substring(request.getContextPath().length());
        for (String excludedPath : config.getExcludedPaths()) {
            // A prefix match, so "/static" also excludes "/staticfiles".
            if (path.startsWith(excludedPath)) {
                chain.doFilter(request, response);
                // Excluded paths get no session, no claim store and no processor run.
                return;
            }
        }

        // Creates a session when there is none, so every request that is not excluded has one.
        HttpSession session = request.getSession();
        String attribute = config.getInstanceID() + CLAIM_STORE_ATTRIBUTE;
        ClaimStore claimStore = (ClaimStore) session.getAttribute(attribute);
        // A session without a stored claim store counts as new, and only then do the session-start
        // steps run.
        boolean newSession = claimStore == null;
        if (newSession) {
            claimStore = claimStoreProvider.newClaimStore();
        }
        try {
            // Request claims go in first, so the white list and the forwarded claims step can read
            // them.
            Map<String, String> cookies = putRequestClaims(request, claimStore);
            if (config.isAcceptingForwardedClaims() && (whiteListFilter == null || whiteListFilter.isValid(claimStore))) {
                // Forwarded claims are put before the session claims, so on a new session
                // SESSION_ID and TRACKING_ID replace any forwarded values.
                putForwardedClaims(cookies, claimStore);
            }
            if (newSession) {
                claimStore.put(WebClaims.SESSION_ID, session.getId());
                // A forwarded value of the cookie claim is kept; the default is used only when
                // there is none.
                if (!claimStore.contains(config.getCookieClaimName())) {
                    claimStore.put(config.getCookieClaimName(), config.getDefaultCookieClaimValue());
                }
                // Reuses the ID from the tracking cookie when it passes the check, else a new
                // random one.
                claimStore.put(WebClaims.TRACKING_ID, trackingId(cookies.get(trackingCookie.getCookieName())));
                // Session-start processors run before the store goes into the session; if they
                // throw, the attribute stays unset and the next request starts a new session
                // again.
                engine.onSessionStart(claimStore);
                session.setAttribute(attribute, claimStore);
            }

            // Set before any processor runs, so code during this request finds this store through
            // the context; cleared in the finally block.
            WebContext.setCurrentClaimStore(claimStore);
            engine.onRequestStart(claimStore);
            if (requestValidator != null) {
                try {
                    requestValidator.validate(claimStore);
                } catch (UnauthorizedException e) {
                    LOG.warn("Unauthorized request to {}: {}", request.getRequestURI(), e.getMessage());
                    // The chain and onRequestEnd are skipped for a denied request; the finally
                    // block still clears the request claims.
                    requestValidator.handleUnauthorizedRequest(response);
                    return;
                }
            }
            // A cookie is sent only when the claim holds Boolean.TRUE; null, false or the text
            // "true" send none.
            if (Boolean.TRUE.equals(claimStore.get(config.getCookieClaimName()))) {
                Cookie cookie = new Cookie(trackingCookie.getCookieName(),
                        headerProcessor.createValidHttpHeader(claimStore.get(WebClaims.TRACKING_ID, String.class)));
                if (StringUtils.isNotEmpty(trackingCookie.getPath())) {
                    cookie.setPath(trackingCookie.getPath());
                }
                // The cookie is sent again on every request, so its year counts from the latest
                // request.
                cookie.setMaxAge(TRACKING_COOKIE_MAX_AGE);
                response.addCookie(cookie);
            }
            chain.doFilter(request, response);
            // Not reached when the chain throws, so request end runs only for requests that
            // completed.
            engine.onRequestEnd(claimStore);
        } catch (AmbientDataException e) {
            // Wrapped because doFilter may throw only IOException and ServletException.
            throw new ServletException(e);
        } finally {
            // Runs on every outcome, including denied requests and exceptions, so REQUEST claims
            // never carry over to the next request of the session.
            claimStore.removeRequestScopedClaims();
            WebContext.setCurrentClaimStore(null);
        }
    }

    @Override
    public void destroy() {
    }

    /**
     * Puts the request's claims with REQUEST scope.
     *
     * @return the request's cookies, name to value
     */
    private Map<String, String> putRequestClaims(HttpServletRequest request, ClaimStore claimStore) {
        // Each header keeps all of its values in the order the container gives them.
        Map<String, String[]> headers = new HashMap<String, String[]>();
        for (String name : Collections.list(request.getHeaderNames())) {
            headers.put(name, Collections.list(request.getHeaders(name)).toArray(new String[0]));
        }
        Map<String, String> cookies = new HashMap<String, String>();
        // The servlet API returns null, not an empty array, when the request has no cookies. Of
        // two cookies with the same name, the later one wins.
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                cookies.put(cookie.getName(), cookie.getValue());
            }
        }
        StringBuffer fullUrl = request.getRequestURL();
        if (request.getQueryString() != null) {
            fullUrl.append('?').append(request.getQueryString());
        }
        Map<String, String> serverVariables = new HashMap<String, String>();
        // Only REMOTE_HOST is filled, and with the remote address rather than a host name.
        serverVariables.put("REMOTE_HOST", request.getRemoteAddr());

        claimStore.put(WebClaims.REQUEST_URI, request.getRequestURI(), ClaimValueScope.REQUEST);
        claimStore.put(WebClaims.REQUEST_FULL_URL, fullUrl.toString(), ClaimValueScope.REQUEST);
        claimStore.put(WebClaims.REQUEST_HEADERS, headers, ClaimValueScope.REQUEST);
        // A copy, so the claim is a HashMap of its own rather than the container's unmodifiable
        // parameter map.
        claimStore.put(WebClaims.REQUEST_PARAMETERS, new HashMap<String, String[]>(request.getParameterMap()), ClaimValueScope.REQUEST);
        claimStore.put(WebClaims.REQUEST_COOKIES, cookies, ClaimValueScope.REQUEST);
        claimStore.put(WebClaims.SERVER_VARIABLES, serverVariables, ClaimValueScope.REQUEST);
        return cookies;
    }

    /**
     * Reads the claims cookies <prefix>1, <prefix>2, ... and puts the globally accepted claims.
     */
    private void putForwardedClaims(Map<String, String> cookies, ClaimStore claimStore) {
        List<ClaimsCookie> claimsCookies = new ArrayList<ClaimsCookie>();
        // Cookies are read from number 1 and stop at the first gap: with cookies P1, P2 and P4,
        // only P1 and P2 are read.
        for (int i = 1; cookies.containsKey(config.getADFCookiePrefix() + i); i++) {
            String name = config.getADFCookiePrefix() + i;
            // The cookie text goes to the deserializer as UTF-8 bytes.
            claimsCookies.add(new ClaimsCookie(name, cookies.get(name).getBytes(StandardCharsets.UTF_8)));
        }
        for (Map.Entry<URI, Object> claim : ClaimCookieDeserializer.deserializeClaims(claimsCookies).entrySet()) {
            // Compared by the URI's string form against the configured list; every other forwarded
            // claim is dropped.
            if (config.getGloballyAcceptedClaims().contains(claim.getKey().toString())) {
                claimStore.put(claim.getKey(), claim.getValue());
            } else {
                LOG.debug("Ignoring forwarded claim that is not globally accepted: {}", claim.getKey());
            }
        }
    }

    /**
     * The ID in the tracking cookie when it passes the digest check (or no DigestKey is set), else a new one.
     */
    private String trackingId(String cookieValue) {
        // No tracking cookie leads to a new random ID.
        if (cookieValue != null) {
            // With the header processor disabled, the cookie value is taken as it is.
            if (!headerProcessor.isProcessorEnabled()) {
                return cookieValue;
            }
            // The value is cleaned when it passes the check or when validation is off; if it fails
            // while validation is active, a new ID replaces it.
            if (headerProcessor.validateHttpHeader(cookieValue) || !headerProcessor.isValidationActive()) {
                return headerProcessor.cleanContent(cookieValue);
            }
        }
        return UUID.randomUUID().toString();
    }
}
