/*
 * Holds one claim's URI, scope, subject and description, fixed at construction. Identity rests on
 * the URI alone: equals and hashCode ignore the other three fields, which may be null.
 */
package com.telmerex.ambientdata.processing;

import java.net.URI;

public final class ClaimDefinition
{
    private final URI uri;
    private final ClaimValueScope scope;
    private final URI subject;
    private final String description;

    public ClaimDefinition(URI uri, ClaimValueScope scope, URI subject, String description)
    {
        // Rejecting a null URI here is what lets hashCode call uri.hashCode() without a null
        // check.
        if (uri == null)
        {
            throw new IllegalArgumentException("uri must not be null");
        }
        this.uri = uri;
        this.scope = scope;
        this.subject = subject;
        this.description = description;
    }

    public URI getUri()
    {
        return this.uri;
    }

    public ClaimValueScope getScope()
    {
        return this.scope;
    }

    public URI getSubject()
    {
        return this.subject;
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
        final ClaimDefinition other = (ClaimDefinition) obj;

        // Only the URI is compared, so two definitions with the same URI but scopes REQUEST and
        // SESSION are equal, and a Set of them keeps just one.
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
        return String.format("{ uri=%s, scope=%s, subject=%s }", uri, scope, subject);
    }
}
