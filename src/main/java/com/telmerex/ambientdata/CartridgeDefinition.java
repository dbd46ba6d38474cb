package com.telmerex.ambientdata;

import com.telmerex.ambientdata.processing.ClaimProcessorDefinition;

import java.net.URI;
import java.util.Collections;
import java.util.Set;

/**
 * Immutable representation of a Cartridge Definition.
 */
final class CartridgeDefinition {

    private final URI uri;
    private final Set<ClaimProcessorDefinition> claimProcessorDefinitions;
    private final String description;

    /**
     * Initializes a new instance.
     * 
     * @param uri the (unique) URI associated with this Cartridge Definition
     * @param claimProcessorDefinitions the Claim Processor Definitions comprised in this Cartridge Definition
     * @param description the description of this Cartridge
     */
    public CartridgeDefinition(URI uri, Set<ClaimProcessorDefinition> claimProcessorDefinitions, String description) {
        // Only the URI is required, and equals and hashCode use it alone.
        if (uri == null) {
            throw new IllegalArgumentException("uri must not be null");
        }
        this.uri = uri;
        // Stored as an unmodifiable view: the getter cannot change it, but later changes to the
        // passed set still show through. A null set throws NullPointerException.
        this.claimProcessorDefinitions = Collections.unmodifiableSet(claimProcessorDefinitions);
        this.description = description;
    }

    /**
     * Gets the (unique) URI associated with this Cartridge Definition.
     */
    public URI getUri() {
        return uri;
    }

    /**
     * Gets the Claim Processor Definitions comprised in this Cartridge Definition.
     */
    public Set<ClaimProcessorDefinition> getClaimProcessorDefinitions() {
        return claimProcessorDefinitions;
    }

    /**
     * Gets the description of this Cartridge
     * 
     * @return the description of this Cartridge, or <code>null</code> if no description is present
     */
    public String getDescription() {
        return description;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        }
        final CartridgeDefinition other = (CartridgeDefinition) obj;
        // Definitions with equal URIs are equal even if their processors or descriptions differ.
        if (this.uri != other.uri && !this.uri.equals(other.uri)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public String toString() {
        return String.format("{ uri=%s }", uri);
    }
}
