package com.telmerex.ambientdata.web;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmerex.ambientdata.AmbientDataContext;
import com.telmerex.ambientdata.claimstore.ClaimStore;
import com.telmerex.ambientdata.claimstore.cookie.ClaimCookieSerializer;
import com.telmerex.ambientdata.claimstore.cookie.ClaimsCookie;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.EnumSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The filter in Jetty, in front of a page that prints the current claim store.
 * Requests come from 127.0.0.1, which the white list holds, or from 127.0.0.2, which it does not.
 */
class AmbientDataServletFilterTest {

    private static final String LISTED = "127.0.0.1";
    private static final String NOT_LISTED = "127.0.0.2";
    private static Server server;
    /**
     * Written on a Jetty request thread and read on the test thread, hence volatile.
     */
    private static volatile ClaimStore pageClaimStore;

    public static class Page extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            pageClaimStore = AmbientDataContext.getCurrentClaimStore();
            // Map.toString prints each claim as key=value, which is the form the assertions search
            // for.
            response.getWriter().print(pageClaimStore == null ? "no claim store" : pageClaimStore.getAll());
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port, which get reads back from the connector.
        server = new Server(new InetSocketAddress(LISTED, 0));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/app");
        // The filter is mapped to every path for plain requests, in front of the catch-all page.
        context.addFilter(AmbientDataServletFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(Page.class, "/*");
        server.setHandler(context);
        server.start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /** The whole response to a GET from the address, read until the server closes the connection. */
    private static String get(String from, String path, String cookies) throws IOException {
        // Cleared first, so it stays null when a request never reaches the page.
        pageClaimStore = null;
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        // Binding the local end to the given address makes the server see that address as the
        // client, which is how listed and unlisted clients are told apart.
        try (Socket socket = new Socket(InetAddress.getByName(LISTED), port, InetAddress.getByName(from), 0)) {
            // HTTP/1.0 makes the server close the connection after the response, so readAllBytes
            // returns. When there are no cookies, an empty Cookie header is sent.
            socket.getOutputStream().write(("GET /app" + path + " HTTP/1.0\r\nCookie: " + cookies + "\r\n\r\n").getBytes(UTF_8));
            return new String(socket.getInputStream().readAllBytes(), UTF_8);
        }
    }

    private static String setCookie(String response, String name) {
        // Captures the value up to the first semicolon or carriage return. The method returns null
        // when the response sets no such cookie.
        Matcher matcher = Pattern.compile("Set-Cookie: " + name + "=([^;\\r]*)").matcher(response);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String claimsCookies(Map<URI, Object> claims) {
        // Cookies are joined with "; " as one Cookie header, in the order the serializer made
        // them.
        return new ClaimCookieSerializer("TAFContext").serializeClaims(claims).stream()
                .map(cookie -> cookie.getName() + "=" + new String(cookie.getValue(), UTF_8))
                .collect(Collectors.joining("; "));
    }

    @Test
    void runsTheProcessorsAroundEachRequestOfASession() throws Exception {
        String first = get(LISTED, "/page?q=1", "");
        assertTrue(first.contains("taf:request:uri=/app/page"), first);
        assertTrue(first.contains("/app/page?q=1"), first);
        assertTrue(first.contains("test:c=abc") && first.contains("test:visits=1"), first);
        // After the request ends, the filter has dropped the request-scoped claims from the store
        // the page saw.
        assertFalse(pageClaimStore.contains(WebClaims.REQUEST_URI));

        // Sending back the session cookie from the first response continues the same session, so
        // the session counter test:visits rises from 1 to 2.
        String second = get(LISTED, "/page", "JSESSIONID=" + setCookie(first, "JSESSIONID"));
        assertTrue(second.contains("test:sessions=1") && second.contains("test:visits=2") && second.contains("test:ended=1"), second);
    }

    @Test
    void answersARejectedRequestWithTheValidator() throws Exception {
        String response = get(LISTED, "/page?deny=1", "");
        // The status line reads HTTP/1.1 even though the request was HTTP/1.0.
        assertTrue(response.startsWith("HTTP/1.1 403"), response);
        // A null store shows that the page never ran for the rejected request.
        assertNull(pageClaimStore);
    }

    @Test
    void takesTheGloballyAcceptedForwardedClaimsOfAListedClient() throws Exception {
        // 3100 characters push the serialized claims into a second cookie, which the next line
        // confirms.
        String cookies = claimsCookies(Map.of(URI.create("test:accepted"), "y".repeat(3100), URI.create("test:other"), "no"));
        assertTrue(cookies.contains("TAFContext.2="));

        String listed = get(LISTED, "/page", cookies);
        assertTrue(listed.contains("test:accepted=" + "y".repeat(3100)), listed);
        // Only test:accepted is taken from the forwarded cookies; test:other is not. A client not
        // on the white list gets neither.
        assertFalse(listed.contains("test:other"));
        assertFalse(get(NOT_LISTED, "/page", cookies).contains("test:accepted"));
    }

    @Test
    void keepsTheTrackingIdOfASignedCookieAndWritesItBack() throws Exception {
        String first = get(LISTED, "/page", "");
        String signed = setCookie(first, "TestTracking");
        // The tracking id is the part of the signed cookie before the digest.
        String id = signed.substring(0, signed.indexOf("&digest_"));
        assertTrue(first.contains("taf:tracking:id=" + id));
        // A Max-Age attribute shows that the tracking cookie is written to last beyond the browser
        // session.
        assertTrue(first.contains("Max-Age="), first);

        String returning = get(LISTED, "/page", "TestTracking=" + signed);
        assertTrue(returning.contains("taf:tracking:id=" + id), returning);
        // A valid returning cookie keeps its id and is written back byte for byte.
        assertEquals(signed, setCookie(returning, "TestTracking"));
    }

    @Test
    void replacesAForgedTrackingCookieWithANewId() throws Exception {
        String response = get(LISTED, "/page", "TestTracking=visitor&digest_forged");
        assertFalse(response.contains("taf:tracking:id=visitor"));
        // The forged id is dropped, and a fresh tracking cookie is still written.
        assertNotEquals(null, setCookie(response, "TestTracking"));
    }

    @Test
    void writesNoTrackingCookieWhileTheCookieClaimIsFalse() throws Exception {
        // A listed client forwards the cookie claim as false, and the filter then writes no
        // tracking cookie.
        String response = get(LISTED, "/page", claimsCookies(Map.of(WebClaims.DEFAULT_COOKIE_CLAIM, false)));
        assertTrue(response.contains("taf:response:cookie:generation=false"), response);
        assertNull(setCookie(response, "TestTracking"));
    }

    @Test
    void passesExcludedPathsUntouched() throws Exception {
        // The page still runs for an excluded path, but with no claim store, and the filter sets
        // no cookies at all.
        String response = get(LISTED, "/static/style.css", "");
        assertTrue(response.endsWith("no claim store"), response);
        assertFalse(response.contains("Set-Cookie"));
    }
}
