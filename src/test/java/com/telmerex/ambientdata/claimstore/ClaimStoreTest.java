/*
 * Tests the claim store's rules for each claim type and scope, its cloning, and how the provider
 * factory picks a store class. All tests share one WebContext set before any test runs. Some tests
 * switch to a named test configuration with TestPlugins. After each test the thread's context
 * class loader is reset to the one that loaded this class, so a change made during one test does
 * not carry into the next.
 */
package com.telmerex.ambientdata.claimstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmerex.ambientdata.AmbientDataConfig;
import com.telmerex.ambientdata.AmbientDataContext;
import com.telmerex.ambientdata.TestPlugins;
import com.telmerex.ambientdata.claimstore.providers.ClaimStoreProviderFactory;
import com.telmerex.ambientdata.dotnet.DotNetClaimStore;
import com.telmerex.ambientdata.processing.ClaimValueScope;
import com.telmerex.ambientdata.web.WebContext;
import com.telmerex.util.TelmerexReflectionException;

import java.net.URI;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The claim store, and the providers that make it.
 */
class ClaimStoreTest {

    /**
     * Claim keys used by the tests. The configuration of the test run gives test:visits session
     * scope, which the scope test relies on.
     */
    private static final URI NORMAL = URI.create("test:normal");
    private static final URI READ_ONLY = URI.create("test:read-only");
    private static final URI IMMUTABLE = URI.create("test:immutable");
    private static final URI SESSION = URI.create("test:session");
    private static final URI CONFIGURED_SESSION = URI.create("test:visits");

    @BeforeAll
    static void setContext() {
        AmbientDataContext.setContext(new WebContext());
    }

    @AfterEach
    void restoreClassLoader() {
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
    }

    /**
     * A plain claim can be put, read and removed.
     */
    @Test
    void putsGetsAndRemovesClaimsOfEachType() {
        ClaimStore store = new WebClaimStore();
        store.put(NORMAL, "value");
        assertEquals("value", store.get(NORMAL, String.class));
        store.remove(NORMAL);
        assertFalse(store.contains(NORMAL));

        // Once a claim is READ_ONLY, both put and remove throw IllegalArgumentException.
        store.put(READ_ONLY, "fixed", ClaimType.READ_ONLY);
        assertThrows(IllegalArgumentException.class, () -> store.put(READ_ONLY, "changed"));
        assertThrows(IllegalArgumentException.class, () -> store.remove(READ_ONLY));

        // An IMMUTABLE claim keeps the first non-null value it gets and ignores later puts and
        // removes without throwing. Trace: null is replaced by "first", then "second" and the
        // remove change nothing, so get returns "first".
        store.put(IMMUTABLE, null, ClaimType.IMMUTABLE);
        store.put(IMMUTABLE, "first");
        store.put(IMMUTABLE, "second");
        store.remove(IMMUTABLE);
        assertEquals("first", store.get(IMMUTABLE));
    }

    @Test
    void keepsEachClaimsScopeAndDropsRequestClaimsAtTheEndOfARequest() {
        ClaimStore store = new WebClaimStore();
        store.put(NORMAL, "request by default");
        store.put(SESSION, "ad hoc", ClaimValueScope.SESSION);
        // The configured session scope outweighs the REQUEST scope asked for here. The claim
        // survives removeRequestScopedClaims below, and a second put asking for REQUEST is
        // refused.
        store.put(CONFIGURED_SESSION, 1, ClaimValueScope.REQUEST);

        // Asking for a different scope than the claim already has throws.
        assertThrows(IllegalArgumentException.class, () -> store.put(SESSION, "other", ClaimValueScope.REQUEST));
        assertThrows(IllegalArgumentException.class, () -> store.put(CONFIGURED_SESSION, 2, ClaimValueScope.REQUEST));
        // NORMAL was put without a scope, so it is request scoped by default and is the only claim
        // dropped here.
        store.removeRequestScopedClaims();
        assertEquals(Set.of(SESSION, CONFIGURED_SESSION), store.getAll().keySet());
    }

    @Test
    void aCloneKeepsItsKindAndClaimsButNotItsLinkToTheOriginal() {
        ClaimStore web = new WebClaimStore();
        web.put(READ_ONLY, "fixed", ClaimType.READ_ONLY);
        // The copy keeps the store's class and each claim's type. A put on the copy does not reach
        // the original.
        ClaimStore copy = web.clone();
        copy.put(NORMAL, "copy only");

        assertEquals(WebClaimStore.class, copy.getClass());
        assertTrue(copy.isReadOnly(READ_ONLY));
        assertFalse(web.contains(NORMAL));
        // DotNetClaimStore also clones to its own class.
        assertEquals(DotNetClaimStore.class, new DotNetClaimStore().clone().getClass());
    }

    @Test
    void providersMakeTheConfiguredStoreElseTheDefault() throws Exception {
        // With the configuration in force at the start of the test, the second argument decides
        // the store class: WebClaimStore for the Java default and DotNetClaimStore for the .NET
        // default.
        AmbientDataConfig unconfigured = new AmbientDataConfig();
        assertEquals(WebClaimStore.class, ClaimStoreProviderFactory.newClaimStoreProvider(unconfigured,
                ClaimStoreProviderFactory.DEFAULT_JAVA_CLAIM_STORE_PROVIDER).newClaimStore().getClass());
        assertEquals(DotNetClaimStore.class, ClaimStoreProviderFactory.newClaimStoreProvider(unconfigured,
                ClaimStoreProviderFactory.DEFAULT_DOT_NET_CLAIM_STORE_PROVIDER).newClaimStore().getClass());

        // The unsigned configuration names a provider, and it wins over the Java default passed
        // in.
        TestPlugins.useConfiguration("unsigned");
        assertEquals(DotNetClaimStore.class, ClaimStoreProviderFactory.newClaimStoreProvider(new AmbientDataConfig(),
                ClaimStoreProviderFactory.DEFAULT_JAVA_CLAIM_STORE_PROVIDER).newClaimStore().getClass());
    }

    @Test
    void refusesAProviderClassOfTheWrongType() throws Exception {
        // The wrong-provider configuration names a class that is not a claim store provider, and
        // creating it fails with TelmerexReflectionException.
        TestPlugins.useConfiguration("wrong-provider");
        AmbientDataConfig config = new AmbientDataConfig();
        assertThrows(TelmerexReflectionException.class, () -> ClaimStoreProviderFactory.newClaimStoreProvider(config,
                ClaimStoreProviderFactory.DEFAULT_JAVA_CLAIM_STORE_PROVIDER));
    }
}
