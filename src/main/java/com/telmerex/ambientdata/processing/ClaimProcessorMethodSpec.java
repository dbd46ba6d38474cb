/*
 * Pairs the claim definitions one processor event reads with those it writes. Both sets are
 * exposed only as unmodifiable views.
 */
package com.telmerex.ambientdata.processing;

import java.util.Collections;
import java.util.Set;

public class ClaimProcessorMethodSpec
{
    public static final ClaimProcessorMethodSpec EMPTY;
    /**
     * EMPTY uses one empty set for both inputs and outputs and is the default that
     * ClaimProcessorDefinition puts in place of a null spec.
     */
    static
    {
        Set<ClaimDefinition> emptySet = Collections.emptySet();
        EMPTY = new ClaimProcessorMethodSpec(emptySet, emptySet);
    }

    private final Set<ClaimDefinition> inputClaimDefinitions;
    private final Set<ClaimDefinition> outputClaimDefinitions;

    public ClaimProcessorMethodSpec(Set<ClaimDefinition> inputClaimDefinitions, Set<ClaimDefinition> outputClaimDefinitions)
    {
        // Each set is wrapped as a view, not copied, so later changes to the caller's set show
        // through the getters. A null set throws NullPointerException.
        this.inputClaimDefinitions = Collections.unmodifiableSet(inputClaimDefinitions);
        this.outputClaimDefinitions = Collections.unmodifiableSet(outputClaimDefinitions);
    }

    public Set<ClaimDefinition> getInputClaimDefinitions()
    {
        return this.inputClaimDefinitions;
    }

    public Set<ClaimDefinition> getOutputClaimDefinitions()
    {
        return this.outputClaimDefinitions;
    }
}
