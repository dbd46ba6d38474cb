package com.telmerex.ambientdata.claimstore;

import com.telmerex.ambientdata.processing.ClaimValueScope;

import java.net.URI;
import java.util.Map;
import java.util.Set;

/**
 * Stores and retrieves claims with their values for a specific web request.
 */
public class WebClaimStore extends ClaimStore {

	/**
	 * Empty store with no read-only, immutable or ad-hoc scoped claims.
	 */
	public WebClaimStore() {
		super();
	}

	/**
	 * Construct a new WebClaimStore that contain the specified data and no immutable claims.
	 * 
	 * @param values The values that are initially contained in the ClaimStore.
	 * @param readOnlyFields The claims that are read-only.
	 */
	@Deprecated
	protected WebClaimStore(Map<URI, Object> values, Set<URI> readOnlyFields) {
		// Delegates with no immutable claims and no ad-hoc scopes.
		super(values, readOnlyFields);
	}
	
	/**
	 * Construct a new WebClaimStore that contain the specified data.
	 * 
	 * @param values The values that are initially contained in the ClaimStore.
	 * @param readOnlyFields The claims that are read-only.
	 * @param immutableFields The immutable fields for the WebClaimStore.
	 */
	@Deprecated
	protected WebClaimStore(Map<URI, Object> values, Set<URI> readOnlyFields, Set<URI> immutableFields) {
		// Delegates with no ad-hoc scopes.
		super(values, readOnlyFields, immutableFields);
	}
	
	/**
	 * Construct a new WebClaimStore that contain the specified data.
	 * 
	 * @param values The values that are initially contained in the ClaimStore.
	 * @param readOnlyFields The claims that are read-only.
	 * @param immutableFields The immutable fields for the WebClaimStore.
	 * @param scopedClaims All claims that have a ad-hoc defined scope.
	 */
	protected WebClaimStore(Map<URI, Object> values, Set<URI> readOnlyFields, Set<URI> immutableFields, Map<URI, ClaimValueScope> scopedClaims) {
		super(values, readOnlyFields, immutableFields, scopedClaims);
	}
	
	/**
	 * Creates a clone of this WebClaimStore. The values of the claims are the same, but the new WebClaimStore is a separate object.
	 * 
	 * @return A clone of this WebClaimStore.
	 */
	@Override
	public WebClaimStore clone() {
		// Overridden so the copy stays a WebClaimStore; the inherited clone would build a plain
		// ClaimStore. It copies the collections shallowly, just as that clone does.
		return new WebClaimStore(claimValues, readOnly, immutable, adHocClaimScopes);
	}
}
