/*
 * Under the unsigned configuration, which has no DigestKey and names its own white list class,
 * checks that the header processor is disabled and passes values through unsigned, and that the
 * white list factory builds the configured class.
 */
package com.telmerex.ambientdata.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmerex.ambientdata.AmbientDataContext;
import com.telmerex.ambientdata.TestPlugins;
import com.telmerex.ambientdata.processing.HTTPHeaderProcessor;
import com.telmerex.ambientdata.web.filter.WhiteListFilterFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Signed values and the white list under a configuration without a DigestKey and with a custom white list class.
 */
class UnsignedConfigurationTest {

    @BeforeAll
    static void setContext() {
        // The named test configuration is selected before the context is set.
        TestPlugins.useConfiguration("unsigned");
        AmbientDataContext.setContext(new WebContext());
    }

    @Test
    void withoutADigestKeyValuesPassUnsigned() throws Exception {
        HTTPHeaderProcessor processor = new HTTPHeaderProcessor();
        assertFalse(processor.isProcessorEnabled());
        // Disabled, the processor returns the value with no digest appended.
        assertEquals("visitor", processor.createValidHttpHeader("visitor"));
    }

    @Test
    void theConfiguredWhiteListClassIsUsed() throws Exception {
        // The factory builds the class the configuration names instead of the default IP filter.
        assertTrue(WhiteListFilterFactory.newWhiteListFilter() instanceof TestPlugins.NoClient);
    }
}
