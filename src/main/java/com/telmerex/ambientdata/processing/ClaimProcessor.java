package com.telmerex.ambientdata.processing;

import com.telmerex.ambientdata.AmbientDataException;
import com.telmerex.ambientdata.claimstore.ClaimStore;

/**
 * Interface that every claim processor should implement.
 */
public interface ClaimProcessor
{
    /**
     * Method that will be called when the New Request is started.
     * 
     * @param claimStore
     *            the ClaimStore
     * @throws AmbientDataException
     */
    void onRequestStart(ClaimStore claimStore) throws AmbientDataException;

    /**
     * Method that will be called when the Request is finished.
     * 
     * @param claimStore
     *            the ClaimStore
     * @throws AmbientDataException
     */
    void onRequestEnd(ClaimStore claimStore) throws AmbientDataException;

    /**
     * Method that will be called when the new session is started.
     * 
     * @param claimStore
     *            the ClaimStore
     * @throws AmbientDataException
     */
    void onSessionStart(ClaimStore claimStore) throws AmbientDataException;
}
