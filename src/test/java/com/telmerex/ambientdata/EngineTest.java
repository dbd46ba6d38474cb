package com.telmerex.ambientdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telmerex.ambientdata.claimstore.ClaimStore;
import com.telmerex.ambientdata.web.WebContext;

import java.net.URI;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The engine built from the test cartridges.
 */
class EngineTest {

    @BeforeAll
    static void setContext() {
        // The engine reads its cartridges through the context, so one is set before any test.
        AmbientDataContext.setContext(new WebContext());
    }

    @Test
    void runsTheProcessorsOfEachEventInDependencyOrder() throws Exception {
        Engine engine = EngineFactory.newEngine();
        ClaimStore claimStore = new ClaimStore();

        // Failing throws first; Writer, Reader (from the file) and Provided (from a
        // ConfigProviderClass) still run, each after the one whose claim it reads.
        engine.onRequestStart(claimStore);
        // "abc" is built in order: Writer writes "a", Reader appends "b", Provided appends "c".
        assertEquals("abc", claimStore.get(TestPlugins.C));
        assertEquals(1, claimStore.get(URI.create("test:visits")));

        engine.onSessionStart(claimStore);
        engine.onRequestEnd(claimStore);
        engine.onRequestStart(claimStore);
        // Each event has run once, and request start twice.
        assertEquals(1, claimStore.get(URI.create("test:sessions")));
        assertEquals(1, claimStore.get(URI.create("test:ended")));
        assertEquals(2, claimStore.get(URI.create("test:visits")));
    }

    @Test
    void refusesACycleBetweenProcessors() {
        // Each processor reads the claim that the other writes, so neither can run first.
        CartridgeDefinition cartridge = new CartridgeDefinition(URI.create("test:cycle"), Set.of(
                TestPlugins.definition("test:first", TestPlugins.A, TestPlugins.B, TestPlugins.Reader.class),
                TestPlugins.definition("test:second", TestPlugins.B, TestPlugins.A, TestPlugins.Writer.class)), null);
        assertThrows(AmbientDataException.class, () -> new Engine(Set.of(cartridge)));
    }
}
