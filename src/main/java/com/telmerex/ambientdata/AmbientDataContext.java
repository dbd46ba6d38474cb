package com.telmerex.ambientdata;

import com.telmerex.ambientdata.claimstore.ClaimStore;
import com.telmerex.configuration.ConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holder for the current runtime Ambient Data context.
 */
public abstract class AmbientDataContext {

    private static final Logger LOG = LoggerFactory.getLogger(AmbientDataContext.class);

    /**
     * Stays null when loading the configuration failed. The constructor logs the error rather than
     * throwing, so subclasses are still created.
     */
    private AmbientDataConfig ambientConfig;

    private static AmbientDataContext context;

    /**
     * Every context shares the single instance held by AmbientDataConfig.
     */
    protected AmbientDataContext() {
        try {
            ambientConfig = AmbientDataConfig.getAmbientDataConfig();
        } catch (ConfigurationException e) {
            LOG.error("A ConfigurationException occurred while loading cd_ambient_conf.xml!", e);
        }
    }

    /**
     * Gets the current runtime Ambient Data context.
     * 
     * @return the current runtime context, or <code>null</code> if no Ambient Data context has been set
     */
    public static AmbientDataContext getContext() {
        return context;
    }

    /**
     * Sets the current runtime Ambient Data context.
     * 
     * @param context the new value for the current runtime context
     */
    public static void setContext(AmbientDataContext context) {
        LOG.debug("Setting current ambient data context: {}", context);

        // One static context per class loader. It replaces any earlier one, and null clears it.
        AmbientDataContext.context = context;
    }

    /**
     * Gets the claim store for the current Ambient Data context.
     * 
     * @return the claim store for the current Ambient Data context, or <code>null</code> if there is no context
     */
    public static ClaimStore getCurrentClaimStore() {
        AmbientDataContext ctx = getContext();
        if (ctx != null) {
            return ctx.getCurrentClaimStoreImpl();
        }
        LOG.warn("There is no current ambient data context - the ambient data framework is not properly initialised");
        return null;
    }

    /**
     * Returns null when no context is set or its configuration failed to load.
     */
    public static AmbientDataConfig getAmbientDataConfig() {
        AmbientDataConfig config = null;
        if (context != null) {
            config = context.ambientConfig;
        }

        return config;
    }


    /**
     * Gets the current claim store for this Ambient Data context.
     * 
     * @return the current claim store
     */
    protected abstract ClaimStore getCurrentClaimStoreImpl();
}
