package com.telmerex.ambientdata.claimstore.providers;

import com.telmerex.ambientdata.claimstore.ClaimStore;

/**
 * Creates the claim store of each new session; configured as ClaimStoreProvider.
 */
public interface ClaimStoreProvider
{
    /**
     * The filter calls this once for each new session and keeps the result in that session, so
     * each call must return its own store.
     */
    ClaimStore newClaimStore();
}
