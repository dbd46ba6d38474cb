package com.telmerex.ambientdata;

import com.telmerex.ambientdata.claimstore.ClaimStore;
import com.telmerex.ambientdata.processing.AbstractClaimProcessor;
import com.telmerex.ambientdata.processing.ClaimDefinition;
import com.telmerex.ambientdata.processing.ClaimProcessorConfigProvider;
import com.telmerex.ambientdata.processing.ClaimProcessorDefinition;
import com.telmerex.ambientdata.processing.ClaimProcessorMethodSpec;
import com.telmerex.ambientdata.processing.ClaimValueScope;
import com.telmerex.ambientdata.web.RequestValidator;
import com.telmerex.ambientdata.web.WebClaims;
import com.telmerex.ambientdata.web.filter.WhiteListFilter;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.security.UnauthorizedException;

import java.net.URI;
import java.net.URL;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

/**
 * The processors, validator and white list that the test configurations name, and the class loader
 * that puts a test configuration folder in front of the class path.
 */
public final class TestPlugins {

    static final URI A = URI.create("test:a");
    static final URI B = URI.create("test:b");
    static final URI C = URI.create("test:c");

    private TestPlugins() {
    }

    /** Makes the thread read cd_ambient_conf.xml (and any other file it holds) from the folder first. */
    public static void useConfiguration(String folder) {
        ClassLoader parent = TestPlugins.class.getClassLoader();
        // Asks the parent for "<folder>/<name>" first, so the folder overrides single files.
        Thread.currentThread().setContextClassLoader(new ClassLoader(parent) {
            @Override
            public URL getResource(String name) {
                // e.g. folder "bad-id" and name "cd_ambient_conf.xml" give
                // "bad-id/cd_ambient_conf.xml".
                URL own = parent.getResource(folder + "/" + name);
                // Files the folder lacks come from the normal class path.
                return own != null ? own : super.getResource(name);
            }
        });
    }

    static ClaimProcessorDefinition definition(String uri, URI in, URI out, Class<? extends Appender> implementation) {
        ClaimProcessorMethodSpec spec = new ClaimProcessorMethodSpec(
                in == null ? Set.of() : Set.of(new ClaimDefinition(in, ClaimValueScope.REQUEST, null, null)),
                Set.of(new ClaimDefinition(out, ClaimValueScope.REQUEST, null, null)));
        return new ClaimProcessorDefinition(URI.create(uri), spec, null, null, implementation, null);
    }

    /** At request start, writes its claim as the value of the claim it reads followed by its letter. */
    public abstract static class Appender extends AbstractClaimProcessor {
        private final URI in;
        private final URI out;

        Appender(URI in, URI out) {
            this.in = in;
            this.out = out;
        }

        @Override
        public void onRequestStart(ClaimStore claimStore) {
            // The letter is the part after "test:", e.g. "a" for test:a. A processor that reads
            // nothing starts from "". The claim it reads must already be set, so the order of the
            // processors decides the result.
            claimStore.put(out, (in == null ? "" : claimStore.get(in, String.class)) + out.getSchemeSpecificPart());
        }
    }

    public static class Writer extends Appender {
        public Writer() {
            super(null, A);
        }
    }

    public static class Reader extends Appender {
        public Reader() {
            super(A, B);
        }
    }

    public static class Provided extends Appender {
        public Provided() {
            super(B, C);
        }
    }

    public static class Provider implements ClaimProcessorConfigProvider {
        @Override
        public ClaimProcessorDefinition getClaimProcessorDefinition(URI uri) {
            // Gives the same definition whatever URI is asked for: read test:b, write test:c.
            return definition(uri.toString(), B, C, Provided.class);
        }
    }

    public static class Failing extends AbstractClaimProcessor {
        @Override
        public void onRequestStart(ClaimStore claimStore) throws AmbientDataException {
            // Throws at request start; EngineTest expects the other processors to run anyway.
            throw new AmbientDataException("failing on purpose");
        }
    }

    /** Counts session starts, request starts and request ends in SESSION claims. */
    public static class Counter extends AbstractClaimProcessor {
        @Override
        public void onSessionStart(ClaimStore claimStore) {
            count(claimStore, "test:sessions");
        }

        @Override
        public void onRequestStart(ClaimStore claimStore) {
            count(claimStore, "test:visits");
        }

        @Override
        public void onRequestEnd(ClaimStore claimStore) {
            count(claimStore, "test:ended");
        }

        private static void count(ClaimStore claimStore, String claim) {
            Integer count = claimStore.get(URI.create(claim), Integer.class);
            // Null on the first count, so counting starts at 1.
            claimStore.put(URI.create(claim), count == null ? 1 : count + 1);
        }
    }

    /** Rejects a request that has the parameter "deny". */
    public static class DenyingValidator implements RequestValidator {
        @Override
        public void validate(ClaimStore claimStore) throws UnauthorizedException {
            // A parameter named "deny" denies the request whatever its value.
            if (claimStore.get(WebClaims.REQUEST_PARAMETERS, Map.class).containsKey("deny")) {
                throw new UnauthorizedException("denied");
            }
        }

        @Override
        public void handleUnauthorizedRequest(HttpServletResponse response) {
            // 403 Forbidden.
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        }
    }

    public static class NoClient extends WhiteListFilter {
        public NoClient() throws ConfigurationException {
        }

        @Override
        public boolean isValid(ClaimStore claimStore) {
            // Rejects every request, so with this white list forwarded claims are never read.
            return false;
        }
    }
}
