package com.telmerex.ambientdata.processing;

import com.telmerex.ambientdata.AmbientDataException;
import com.telmerex.ambientdata.claimstore.ClaimStore;

/**
 * Abstract class useful for creation new implementations with an option to override only some of its': onRequestStart(), onRequestEnd()
 * or onSessionStart() event handlers.
 */
public abstract class AbstractClaimProcessor implements ClaimProcessor
{
    /**
     * Every handler below does nothing, so a subclass only overrides the events it cares about.
     */
    protected AbstractClaimProcessor()
    {
    }

    /**
     * @see ClaimProcessor#onRequestStart(com.telmerex.ambientdata.claimstore.ClaimStore)
     */
    @Override
    public void onRequestStart(ClaimStore claimStore) throws AmbientDataException
    {
    }

    /**
     * @see ClaimProcessor#onRequestEnd(com.telmerex.ambientdata.claimstore.ClaimStore)
     */
    @Override
    public void onRequestEnd(ClaimStore claimStore) throws AmbientDataException
    {
    }

    /**
     * @see ClaimProcessor#onSessionStart(com.telmerex.ambientdata.claimstore.ClaimStore)
     */
    @Override
    public void onSessionStart(ClaimStore claimStore) throws AmbientDataException
    {
    }
}
