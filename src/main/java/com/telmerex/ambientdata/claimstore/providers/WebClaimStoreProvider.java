package com.telmerex.ambientdata.claimstore.providers;

import com.telmerex.ambientdata.claimstore.ClaimStore;
import com.telmerex.ambientdata.claimstore.WebClaimStore;

/**
 * <p>
 * The provider to use in Web applications.
 */
public class WebClaimStoreProvider implements ClaimStoreProvider
{
    @Override
    public ClaimStore newClaimStore()
    {
        // Each call returns a fresh, empty WebClaimStore rather than sharing one instance.
        return new WebClaimStore();
    }
}
