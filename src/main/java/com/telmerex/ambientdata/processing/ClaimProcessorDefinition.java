/*
 * Describes one claim processor: its URI, its implementing class, a description, and input and
 * output claim specs for each of its three events (request start, request end, session start).
 * Like ClaimDefinition, it is identified by the URI alone, so the other fields play no part in
 * equality or hashing.
 */
package com.telmerex.ambientdata.processing;

import java.net.URI;

public final class ClaimProcessorDefinition
{
    /**
     * Never null, as the constructor enforces, because hashCode relies on it.
     */
    private final URI uri;
    private final ClaimProcessorMethodSpec onRequestStartMethodSpec;
    private final ClaimProcessorMethodSpec onRequestEndMethodSpec;
    private final ClaimProcessorMethodSpec onSessionStartMethodSpec;
    /**
     * Not checked by the constructor and may be null.
     */
    private final Class<? extends ClaimProcessor> implementationClass;
    private final String description;

    public ClaimProcessorDefinition(URI uri,
                                    ClaimProcessorMethodSpec onRequestStartMethodSpec,
                                    ClaimProcessorMethodSpec onRequestEndMethodSpec,
                                    ClaimProcessorMethodSpec onSessionStartMethodSpec,
                                    Class<? extends ClaimProcessor> implementationClass,
                                    String description)
    {
        if (uri == null)
        {
            throw new IllegalArgumentException("uri must not be null");
        }
        this.uri = uri;
        // A null spec is replaced by the shared EMPTY spec, so the three spec getters never return
        // null and callers can iterate their claim sets directly.
        this.onRequestStartMethodSpec = onRequestStartMethodSpec != null ? onRequestStartMethodSpec : ClaimProcessorMethodSpec.EMPTY;
        this.onRequestEndMethodSpec = onRequestEndMethodSpec != null ? onRequestEndMethodSpec : ClaimProcessorMethodSpec.EMPTY;
        this.onSessionStartMethodSpec = onSessionStartMethodSpec != null ? onSessionStartMethodSpec : ClaimProcessorMethodSpec.EMPTY;
        this.implementationClass = implementationClass;
        this.description = description;
    }

    public URI getUri()
    {
        return this.uri;
    }

    public ClaimProcessorMethodSpec getOnRequestStartMethodSpec()
    {
        return this.onRequestStartMethodSpec;
    }

    public ClaimProcessorMethodSpec getOnRequestEndMethodSpec()
    {
        return this.onRequestEndMethodSpec;
    }

    public ClaimProcessorMethodSpec getOnSessionStartMethodSpec()
    {
        return this.onSessionStartMethodSpec;
    }

    public Class<? extends ClaimProcessor> getImplementationClass()
    {
        return this.implementationClass;
    }

    public String getDescription()
    {
        return this.description;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null || this.getClass() != obj.getClass())
        {
            return false;
        }
        final ClaimProcessorDefinition other = (ClaimProcessorDefinition) obj;

        // Definitions with the same URI are equal even if their classes or method specs differ, so
        // a set or map keyed by definition holds at most one per URI.
        if (this.uri != other.uri && (this.uri == null || !this.uri.equals(other.uri)))
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        return this.uri.hashCode();
    }

    @Override
    public String toString()
    {
        // Prints only the URI and implementation class; the method specs and description are left
        // out.
        return String.format("{ uri=%s, implementationClass=%s }", uri, implementationClass);
    }
}
