/*
 * Looks up a claim processor definition by its URI, or fails with AmbientDataException.
 */
package com.telmerex.ambientdata.processing;

import com.telmerex.ambientdata.AmbientDataException;

import java.net.URI;

public interface ClaimProcessorConfigProvider
{
    ClaimProcessorDefinition getClaimProcessorDefinition(URI uri) throws AmbientDataException;
}
