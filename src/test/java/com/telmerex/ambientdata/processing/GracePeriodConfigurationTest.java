/*
 * Checks the processor under the grace configuration, whose GracePeriodEndDate has not passed:
 * validation is reported inactive.
 */
package com.telmerex.ambientdata.processing;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.telmerex.ambientdata.AmbientDataContext;
import com.telmerex.ambientdata.TestPlugins;
import com.telmerex.ambientdata.web.WebContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Signed values under a GracePeriodEndDate that has not passed.
 */
class GracePeriodConfigurationTest {

    @BeforeAll
    static void setContext() {
        // The named test configuration is selected before the context is set.
        TestPlugins.useConfiguration("grace");
        AmbientDataContext.setContext(new WebContext());
    }

    @Test
    void duringTheGracePeriodFailuresAreNotEnforced() throws Exception {
        HTTPHeaderProcessor processor = new HTTPHeaderProcessor();
        assertFalse(processor.isValidationActive());
        // The forged digest is still reported as invalid. Only isValidationActive reflects the
        // grace period.
        assertFalse(processor.validateHttpHeader("visitor&digest_forged"));
    }
}
