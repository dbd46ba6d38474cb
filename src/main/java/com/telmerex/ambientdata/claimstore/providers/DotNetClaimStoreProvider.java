package com.telmerex.ambientdata.claimstore.providers;

import com.telmerex.ambientdata.claimstore.ClaimStore;
import com.telmerex.ambientdata.dotnet.DotNetClaimStore;

/**
 * <p>
 * The provider to use in Web service applications.
 */
public class DotNetClaimStoreProvider implements ClaimStoreProvider
{
    @Override
    public ClaimStore newClaimStore()
    {
        // A new store on every call, never shared between sessions.
        return new DotNetClaimStore();
    }
}
