package com.telmerex.ambientdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmerex.ambientdata.processing.ClaimValueScope;
import com.telmerex.ambientdata.web.AmbientDataServletFilter;
import com.telmerex.ambientdata.web.WebClaims;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.XMLConfigurationReader;

import java.net.URI;
import java.util.List;

import javax.servlet.ServletException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The test configuration, and the refused ones. Nothing here keeps a configuration loaded, so a refused one
 * can still stop the filter from starting.
 */
class ConfigurationTest {

    @AfterEach
    void restoreClassLoader() {
        // useConfiguration replaces the thread's loader; without this restore, later tests would
        // read the wrong folder.
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
    }

    @Test
    void readsSettingsAndClaimScopesFromTheClassPath() throws Exception {
        AmbientDataConfig config = new AmbientDataConfig();

        // These values come from the test configuration on the class path.
        assertEquals("test_", config.getInstanceID());
        assertEquals(List.of("/static"), config.getExcludedPaths());
        assertEquals(List.of("test:accepted", "taf:response:cookie:generation"), config.getGloballyAcceptedClaims());
        assertEquals(List.of("127.0.0.1", "203.0.113.1-203.0.113.9", "198.51.100.7", "198.51.100.20-"), config.getIPAddresses());
        assertNull(config.getWhiteListFilterCustomClassName());
        assertEquals("test-key", config.getDigestKey());
        assertEquals(TestPlugins.DenyingValidator.class.getName(), config.getRequestValidator());
        assertNull(config.getClaimStoreProvider());
        assertEquals("TestTracking", config.getCookieConfiguration(CookieConfig.CookieType.TRACKING).getCookieName());
        assertEquals("TAFContext.", config.getADFCookiePrefix());
        assertEquals(WebClaims.DEFAULT_COOKIE_CLAIM, config.getCookieClaimName());
        assertTrue(config.getDefaultCookieClaimValue());

        assertEquals(ClaimValueScope.SESSION, config.getConfiguredClaimScope(WebClaims.TRACKING_ID));
        assertEquals(ClaimValueScope.REQUEST, config.getConfiguredClaimScope(URI.create("test:c")));
        // test:visits is SESSION in one cartridge and REQUEST in the other
        assertEquals(ClaimValueScope.SESSION, config.getConfiguredClaimScope(URI.create("test:visits")));
        // A claim that no cartridge names has no configured scope.
        assertNull(config.getConfiguredClaimScope(URI.create("test:unknown")));
    }

    @Test
    void refusesAnInstanceIdWithTheSeparator() {
        // This folder holds a configuration whose InstanceID contains the separator.
        TestPlugins.useConfiguration("bad-id");
        ConfigurationException e = assertThrows(ConfigurationException.class, AmbientDataConfig::new);
        assertTrue(e.getMessage().contains("InstanceID"));
    }

    @Test
    void refusesMalformedFilesAndFilesThatBreakTheirSchema() {
        XMLConfigurationReader reader = new XMLConfigurationReader();
        for (String file : new String[] {"broken/malformed.xml", "broken/cartridge.xml", "broken/missing.xml"}) {
            ConfigurationException e = assertThrows(ConfigurationException.class,
                    () -> reader.readConfiguration(file, file.endsWith("cartridge.xml")
                            ? "schemas/cd_ambient_cartridge_conf.xsd" : "schemas/cd_ambient_conf.xsd"));
            // Each failure must name its file; the assertion shows the message when it does not.
            assertTrue(e.getMessage().contains(file), e.getMessage());
        }
    }

    @Test
    void aRefusedConfigurationStopsTheFilterFromStarting() {
        TestPlugins.useConfiguration("bad-id");
        // A null FilterConfig is enough, since init fails on the configuration before using
        // anything else.
        assertThrows(ServletException.class, () -> new AmbientDataServletFilter().init(null));
        // After a refused configuration, the context holds none.
        assertNull(AmbientDataContext.getAmbientDataConfig());
    }
}
