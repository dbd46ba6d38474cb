package com.telmerex.ambientdata.claimstore;

import com.telmerex.ambientdata.AmbientDataConfig;
import com.telmerex.ambientdata.AmbientDataContext;
import com.telmerex.ambientdata.processing.ClaimValueScope;

import java.io.Serializable;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores and retrieves claims with their values for a specific authentication. The claim values are kept in a synchronized map.
 */
public class ClaimStore implements Serializable {

    private final static Logger LOG = LoggerFactory.getLogger(ClaimStore.class);

    /**
     * Only this map is synchronized; the read-only, immutable and scope collections are plain
     * ones. Iterating this map still needs a lock on the map itself, as removeRequestScopedClaims
     * does.
     */
    protected final Map<URI, Object> claimValues;

    /**
     * This is a set of URIs of claims that are read-only. A claim that is read-only can't be changed or removed by calling its regular put() or remove()
     * methods.
     */
    protected final Set<URI> readOnly;

    /**
     * This is a set of URIs of claims that are immutable. A claim that is immutable can't be changed by calling its regular put() method, unless it previously
     * had no value. Also the claim can't be removed.
     */
    protected final Set<URI> immutable;

    /**
     * Ad-hoc scope for claims. Only applies to claim values that are not configured in the Ambient Data Framework configuration.
     */
    protected final Map<URI, ClaimValueScope> adHocClaimScopes;

    /**
     * Constructs a news ClaimStore.
     */
    public ClaimStore() {
        claimValues = Collections.synchronizedMap(new HashMap<URI, Object>());
        readOnly = new HashSet<URI>();
        immutable = new HashSet<URI>();
        adHocClaimScopes = new HashMap<URI, ClaimValueScope>();
    }

    /**
     * Constructs a new ClaimStore with initial values and no immutable claims.
     * 
     * @param values
     *            Claim values
     * @param readOnlyFields
     *            A set of URIs of read-only claims.
     */
    @Deprecated
    protected ClaimStore(Map<URI, Object> values, Set<URI> readOnlyFields) {
        // Delegates with an empty immutable set and no ad-hoc scopes.
        this(values, readOnlyFields, new HashSet<URI>(), new HashMap<URI, ClaimValueScope>());
    }

    /**
     * Same as the four-argument constructor with no ad-hoc scopes.
     */
    @Deprecated
    protected ClaimStore(Map<URI, Object> values, Set<URI> readOnlyFields, Set<URI> immutableFields) {
        this(values, readOnlyFields, immutableFields, new HashMap<URI, ClaimValueScope>());
    }

    /**
     * Constructs a new ClaimStore with initial values.
     * 
     * @param values
     *            Claim values
     * @param readOnlyFields
     *            A set of URIs of read-only claims.
     * @param immutableFields
     *            A set of URIs of immutable claims.
     * @param adHocClaimScopes
     *            The ad-hoc scopes of claims.
     */
    protected ClaimStore(Map<URI, Object> values, Set<URI> readOnlyFields, Set<URI> immutableFields, Map<URI, ClaimValueScope> adHocClaimScopes) {
        // Each collection is copied, so later changes to the caller's collections don't reach this
        // store; the claim value objects themselves are shared. A null argument makes the copy
        // constructors throw NullPointerException.
        claimValues = Collections.synchronizedMap(new HashMap<URI, Object>(values));
        readOnly = new HashSet<URI>(readOnlyFields);
        immutable = new HashSet<URI>(immutableFields);
        this.adHocClaimScopes = new HashMap<URI, ClaimValueScope>(adHocClaimScopes);
    }

    /**
     * Get the value of the claim, or null if the claim does not exist.
     * 
     * @param claimUri
     *            The Claim URI.
     * @return The Claim value.
     */
    public Object get(URI claimUri) {
        // Returns null both for a missing claim and for one stored with a null value; use
        // contains() to tell them apart.
        return claimValues.get(claimUri);
    }

    /**
     * Get the value of the claim as an instance of the specified type, or null if the claim does not exist.
     * 
     * @param claimUri
     *            The Claim URI.
     * @param cls
     *            The required Java class.
     * @return The claim value of specified type.
     * @throws ClassCastException 
     *            If the claim does not have the requested type.            
     */
    public <T> T get(URI claimUri, Class<T> cls) {
        // Class.cast passes null through, so a missing claim gives null rather than an exception.
        return cls.cast(claimValues.get(claimUri));
    }

    /**
     * Get all claims with their values.
     * 
     * @return Claim values.
     */
    public Map<URI, Object> getAll() {
        // Make this map an immutable wrapper, so any modification would throw an UnsupportedOperationException.
        return Collections.unmodifiableMap(claimValues);
    }

    /**
     * Get all read-only claims that have been set in the ClaimStore.
     * 
     * @return A set of URIs of the claims that are read-only.
     */
    public Set<URI> getAllReadOnlyClaims() {
        // Make this set an immutable wrapper, so any modification would throw an UnsupportedOperationException.
        return Collections.unmodifiableSet(readOnly);
    }

    /**
     * Get all immutable claims that have been set in the ClaimStore.
     * 
     * @return A set of URIs of the claims that are immutable.
     */
    public Set<URI> getAllImmutableClaims() {
        // Make this set an immutable wrapper, so any modification would throw an UnsupportedOperationException.
        return Collections.unmodifiableSet(immutable);
    }

    /**
     * Stores a new value for the specified claim. If the claim had a value, it will be overwritten.
     * 
     * <p>This is the same as calling the long version of the put() method with a claimType set to ClaimType.NORMAL and no scope.</p>
     * 
     * @param claimUri
     *            The Claim URI.
     * @param value
     *            The Claim value.
     */
    public void put(URI claimUri, Object value) {
        put(claimUri, value, ClaimType.NORMAL, null);
    }

    /**
     * Stores a new value for the specified claim. If the claim had a value, it will be overwritten.
     * 
     * @param claimUri The claim URI.
     * @param value The claim value.
     * @param writeOnce Whether this claim should be read-only, or not.
     */
    @Deprecated
    public void put(URI claimUri, Object value, boolean writeOnce) {
        // writeOnce true maps to READ_ONLY, false to NORMAL; no scope is set.
        put(claimUri, value, writeOnce ? ClaimType.READ_ONLY : ClaimType.NORMAL, null);
    }
    
    /**
     * Stores a new value for the specified claim. If the claim had a value, it will be overwritten.
     * 
     * <p>This put-method allows you to mark the claim as <em>read-only</em> or <em>immutable</em> using the ClaimType parameter.</p>
     * 
     * @param claimUri
     *            The Claim URI.
     * @param value
     *            The Claim value.
     * @param claimType
     *            Sets the type of the claim for this ClaimStore.
     */
    public void put(URI claimUri, Object value, ClaimType claimType) {
        put(claimUri, value, claimType, null);
    }

    /**
     * Stores a new value for the specified claim with a NORMAL claim type. If the claim had a value, it will be overwritten. 
     * 
     * <p>This method is used to define the ad-hoc scope for a claim.</p>
     * 
     * @param claimUri
     *            The claim URI.
     * @param value
     *            The claim value.
     * @param claimScope
     *            The claim scope that is valid for this claim. A scope configured in the ADF configuration takes precedence
     *            over the ad-hoc claim scope.
     */    
    public void put(URI claimUri, Object value, ClaimValueScope claimScope) {
        put(claimUri, value, ClaimType.NORMAL, claimScope);
    }

    /**
     * Stores a new value for the specified claim. If the claim had a value, it will be overwritten. 
     * 
     * <p>This put-method allows you to mark the claim as <em>read-only</em> or <em>immutable</em> using the <code>claimType</code> parameter.</p>
     * <p>A previously set read-only or immutable state cannot be removed by calling this method.
     * <ul>
     *   <li>Marking a claim as <strong>read-only</strong> means that the claim and its value can't be changed or removed from this ClaimStore.</li>
     *   <li><em>Immutability</em> prevents the claim value from being overwritten or removed once it has a non-null value.</li>
     * </ul></p>
     * <p>This method is also used to define the ad-hoc scope for a claim.</p>
     * 
     * @param claimUri
     *            The Claim URI.
     * @param value
     *            The Claim value.
     * @param claimType
     *            Sets the type of the claim for this ClaimStore.
     * @param claimScope
     *            The claim scope that is valid for this claim. The scope of an existing claim cannot be changed. A scope
     *            configured in the ADF configuration takes precedence over the ad-hoc claim scope.
     */
    public void put(URI claimUri, Object value, ClaimType claimType, ClaimValueScope claimScope) {
        // This method is called by all put methods and gets the parameters passed from the parent. 
        
        // Check if get claim is readonly but trying to put.
        if (isReadOnly(claimUri)) {
            // Runs before anything else, so a read-only claim's value, flags and scope are all
            // left untouched.
            LOG.error("put() called for a read-only claim: uri={}, value={}, scope={}", new Object[]{claimUri, value, claimScope});
            throw new IllegalArgumentException("Claim is read-only: " + claimUri);
        }

        // A claim cannot have a different scope than any scope that had been set before!
        if (claimScope != null && claimValues.containsKey(claimUri) && claimScope != getEffectiveClaimScope(claimUri)) {
            // Compared against the effective scope, which is REQUEST for an unscoped claim. For
            // example, a claim already stored without a scope and put again with SESSION is
            // rejected. This applies whenever the key is present, even with a null value, and also
            // to immutable claims whose value won't change.
            String message = String.format("The scope of the existing claim %s cannot be changed from %s to %s", claimUri, getEffectiveClaimScope(claimUri), claimScope);
            LOG.error(message);
            throw new IllegalArgumentException(message);
        }

        // Check if claim exists but trying to put.
        if (isImmutable(claimUri)) {
            // An immutable claim accepts a value only while its stored value is null or absent.
            // Otherwise the new value is dropped with only a debug log; no exception is thrown.
            if(claimValues.get(claimUri) == null) {
                claimValues.put(claimUri, value);
            } else {
                LOG.debug("Tried to set value for an immutable claim: uri={}, value={}", claimUri, value);
            }
        } else {
            // Add new claim.
            LOG.debug("put: uri={}, value={}", claimUri, value);
            // Value is written before the type flags below, so a first put with READ_ONLY or
            // IMMUTABLE stores its value before the claim is locked.
            claimValues.put(claimUri, value);
        }
        
        // Add the claim to the list of either read-only or immutable claims.
        if(claimType == ClaimType.READ_ONLY && !isImmutable(claimUri)) {
            // Read-only and immutable are kept exclusive here: whichever was set first wins. Flags
            // are only ever added by put; NORMAL leaves an existing flag in place.
            readOnly.add(claimUri);
        } else if (claimType == ClaimType.IMMUTABLE && !isReadOnly(claimUri)) {
            immutable.add(claimUri);
        }

        // Finally determine and store the claim scope.
        if (claimScope != null) {
            // Determine claim scope.
            ClaimValueScope configuredClaimScope = getConfiguredClaimScope(claimUri);
            // A configured scope wins, and the ad-hoc scope is then not stored at all.
            if (configuredClaimScope != null) {
                if (claimScope != configuredClaimScope) {
                    LOG.warn("Claim is configured with {} scope. Configured scope takes precedence over ad-hoc scope.", configuredClaimScope);
                }
            } else {
                // We have an ad-hoc claim scope. Even if there is already a scope set we override it.
                LOG.debug("Setting ad-hoc scope to {} for claim: {}", claimScope, claimUri);
                // For a claim already in the store, the check above ensures the scope is the same.
                // A different scope only lands here when the key has no value entry, e.g. after
                // remove(), which leaves the ad-hoc scope behind.
                adHocClaimScopes.put(claimUri, claimScope);
            }
        }
    }

    /**
     * Retrieves the claim scope of a configured claim in the ADF configuration.
     * @param claimUri The claim of its scope should be returned.
     * @return The scope of the claim if it exists as configured in the ADF configuration. Returns null if no such
     * setting exists.
     */
    private ClaimValueScope getConfiguredClaimScope(URI claimUri) {
        // Determine if the claim is configured in the configuration.
        AmbientDataConfig config = AmbientDataContext.getAmbientDataConfig();
        // Without an ambient data configuration, no claim has a configured scope.
        if (config != null) {
            ClaimValueScope configuredClaimScope = config.getConfiguredClaimScope(claimUri);
            if (configuredClaimScope != null) {
                return configuredClaimScope;
            }
        }
        return null;
    }
    
    /**
     * Returns the effective scope of a claim: the configured scope, else the ad-hoc scope, else REQUEST.
     * @param claimUri The claim that's scope to check for.
     * @return The effective scope of the claim.
     */
    private ClaimValueScope getEffectiveClaimScope(URI claimUri) {
        
        ClaimValueScope configuredClaimScope = getConfiguredClaimScope(claimUri);
        if (configuredClaimScope != null) {
            return configuredClaimScope;
        }

        // Not configured, therefore it's ad-hoc scoped or has NO scope, yet.
        ClaimValueScope adHocClaimScope = adHocClaimScopes.get(claimUri);
        if (adHocClaimScope != null) {
            return adHocClaimScope;
        }
        
        // Unscoped claims count as REQUEST, so removeRequestScopedClaims drops them.
        return ClaimValueScope.REQUEST;
    }
    
    
    /**
     * Removes the value for the specified claim if that is not read-only. If the claim is read-only, it might not be removed and an error occurs.
     *
     * @param claimUri
     *            The Claim URI.
     */
    public void remove(URI claimUri) {
        // We do not allow to remove read-only claims. If that is likely to occur, simply test for that case prior to the call.
        if (isReadOnly(claimUri)) {
            // Read-only claims make remove throw, while immutable ones are silently kept. This
            // holds even when the immutable claim's value is null.
            throw new IllegalArgumentException("Claim is read-only: " + claimUri);
        }
        if (isImmutable(claimUri)) {
            LOG.debug("Claim is immutable and can not be removed: " + claimUri);
        } else {
            LOG.debug("remove: uri={}", claimUri);
            // Any ad-hoc scope of the claim stays in adHocClaimScopes.
            claimValues.remove(claimUri);
        }
    }
    
    /**
     * Checks to see if this ClaimStore contains a claim value for the given claim URI.
     * @param claimUri Uri of the claim to check for.
     * @return True if there is a claim otherwise false.
     */
    public boolean contains(URI claimUri) {
        // True also for a claim stored with a null value.
        return claimValues.containsKey(claimUri);
    }
    
    /**
     * Removes all current read-only claim information from the ClaimStore. All claims that were read-only before will be marked as normal claims rather than removed.
     */
    public void clearReadOnly() {
        // Values stay; the former read-only claims become writable and removable.
        readOnly.clear();
    }
    
    /**
     * Removes all current immutable claim information from the ClaimStore. All claims that were immutable before will be marked as normal claims rather than removed.
     */
    public void clearImmutable() {
        immutable.clear();
    }

    /**
     * Checks if the specified claim is read-only (that is, can't be changed).
     * 
     * @param claimUri
     *            The Claim URI.
     * @return Whether or not this claim can be changed.
     */
    public boolean isReadOnly(URI claimUri) {
        return readOnly.contains(claimUri);
    }
    
    /**
     * Checks if the specified claim is immutable (that is, can't be changed or removed once it has been set).
     * 
     * @param claimUri
     *            The Claim URI.
     * @return Whether or not this claim can be changed or removed.
     */
    public boolean isImmutable(URI claimUri) {
        return immutable.contains(claimUri);
    }

    /**
     * Creates a clone of this ClaimStore. The values of the claims are the same, but the new ClaimStore is a separate object.
     * 
     * @return A clone of this ClaimStore.
     */
    @Override
    public ClaimStore clone() {
        // Shallow copy: the collections are new, but claim value objects are shared with this
        // store.
        return new ClaimStore(claimValues, readOnly, immutable, adHocClaimScopes);
    }

    /**
     * Bulk add of the read-only claims present in the ClaimStore.
     *
     * @param readOnlyClaims
     *            Malleable collection of the read-only claims.
     */
    public void setReadOnlyClaims(Collection<URI> readOnlyClaims) {
        // Adds without checking values or the immutable set, so unlike put() this can mark a claim
        // both read-only and immutable.
        readOnly.addAll(readOnlyClaims);
    }

    /**
     * Bulk add of the immutable claims present in the ClaimStore.
     * 
     * @param immutableClaims
     *            Malleable collection of the immutable claims.
     */
    public void setImmutableClaims(Collection<URI> immutableClaims) {
        immutable.addAll(immutableClaims);
    }
    
    /**
     * Removes all request scoped claims from the {@code ClaimStore}.
     */
    public void removeRequestScopedClaims() {
        LOG.trace("Removing REQUEST scoped claims from ClaimStore");
        
        // Iterating a synchronized map needs a lock on the map; the key-set iterator removes from
        // the underlying map.
        synchronized (claimValues) {
            Iterator<URI> iterator = claimValues.keySet().iterator();
            while (iterator.hasNext()) {
                URI claimUri = iterator.next();
                // Everything not SESSION goes, including unscoped claims (REQUEST by default).
                // Read-only and immutable claims are removed too, and their flags remain.
                if (getEffectiveClaimScope(claimUri) != ClaimValueScope.SESSION) {
                    iterator.remove();
                    LOG.trace("Removed claim {} from ClaimStore", claimUri);
                }
            }
        }
    }
}
