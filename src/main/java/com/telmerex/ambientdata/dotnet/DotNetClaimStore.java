package com.telmerex.ambientdata.dotnet;

import com.telmerex.ambientdata.claimstore.ClaimStore;
import com.telmerex.ambientdata.processing.ClaimValueScope;

import java.net.URI;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * An implementation of {@link ClaimStore} intended for use in Web service applications.
 */
public class DotNetClaimStore extends ClaimStore
{
    /**
     * @see ClaimStore#ClaimStore()
     */
    public DotNetClaimStore()
    {
    }

    /**
     * @see ClaimStore#ClaimStore(Map, Set)
     */
    @Deprecated
    protected DotNetClaimStore(Map<URI, Object> values, Set<URI> readOnlyFields)
    {
        // Kept only so subclasses using the older signature still compile; prefer the
        // four-argument form.
        super(values, readOnlyFields);
    }

    /**
     * @see ClaimStore#ClaimStore(Map, Set, Set)
     */
    @Deprecated
    protected DotNetClaimStore(Map<URI, Object> values, Set<URI> readOnlyFields, Set<URI> immutableFields)
    {
        super(values, readOnlyFields, immutableFields);
    }

    /**
     * @see ClaimStore#ClaimStore(Map, Set, Set, Map)
     */
    protected DotNetClaimStore(Map<URI, Object> values, Set<URI> readOnlyFields, Set<URI> immutableFields, Map<URI, ClaimValueScope> adHocClaimScopes)
    {
        // The only non-deprecated copying constructor, and the one clone relies on so ad hoc claim
        // scopes are carried over.
        super(values, readOnlyFields, immutableFields, adHocClaimScopes);
    }

    /**
     * @see ClaimStore#clone()
     */
    @Override
    public DotNetClaimStore clone()
    {
        // Overridden so the copy stays a DotNetClaimStore, with the same values, read-only,
        // immutable and scope data as this store.
        return new DotNetClaimStore(claimValues, readOnly, immutable, adHocClaimScopes);
    }
}
