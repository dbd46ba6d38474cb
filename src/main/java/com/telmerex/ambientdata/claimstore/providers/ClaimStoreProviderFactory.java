package com.telmerex.ambientdata.claimstore.providers;

import com.telmerex.ambientdata.AmbientDataConfig;
import com.telmerex.util.ReflectionUtil;
import com.telmerex.util.TelmerexReflectionException;

/**
 * <p>
 * The ClaimStore provider factory provides a convenient way of instantiating the ClaimStore implementations. The actual
 * implementation is obtained from the {@link AmbientDataConfig} object and if it's not present then the default
 * implementation is instantiated.
 */
public final class ClaimStoreProviderFactory
{
    /**
     * The default claim store provider implementation to use for Web applications.
     */
    public static final String DEFAULT_JAVA_CLAIM_STORE_PROVIDER = "com.telmerex.ambientdata.claimstore.providers.WebClaimStoreProvider";

    /**
     * The default claim store provider implementation to use for web services.
     */
    public static final String DEFAULT_DOT_NET_CLAIM_STORE_PROVIDER = "com.telmerex.ambientdata.claimstore.providers.DotNetClaimStoreProvider";

    /**
     * Only static factory methods are offered, so no instances are ever created.
     */
    private ClaimStoreProviderFactory()
    {
    }

    /**
     * Instantiate new ClaimStoreProvider using the configured provider class or using the default class if not
     * configured.
     * 
     * @param config
     *            the AmbientDataConfig
     * @param defaultProviderClass
     *            class name of the default provider
     * @return new ClaimStoreProvider
     * @throws TelmerexReflectionException
     *             indicate problems during the claim store provider instantiation
     */
    public static ClaimStoreProvider newClaimStoreProvider(AmbientDataConfig config, String defaultProviderClass) throws TelmerexReflectionException
    {
        // A configured provider always wins; the default argument is used only when the
        // configuration returns null.
        String claimStoreProviderClass = config.getClaimStoreProvider();
        if (claimStoreProviderClass != null)
        {
            // The loaded class must implement ClaimStoreProvider; otherwise loadClassInstance is
            // asked to reject it with a TelmerexReflectionException.
            return (ClaimStoreProvider) ReflectionUtil.loadClassInstance(claimStoreProviderClass, ClaimStoreProvider.class);
        }
        else
        {
            // With nothing configured, the caller decides the default, typically one of the two
            // constants above.
            return (ClaimStoreProvider) ReflectionUtil.loadClassInstance(defaultProviderClass, ClaimStoreProvider.class);
        }
    }
}
