/*
 * Supplies the ambient data context's current claim store from a per-thread slot, so each request
 * thread sees only the store it set itself. A thread must call setCurrentClaimStore before the
 * base context asks for the store; otherwise the lookup returns null.
 */
package com.telmerex.ambientdata.web;

import com.telmerex.ambientdata.AmbientDataContext;
import com.telmerex.ambientdata.claimstore.ClaimStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebContext extends AmbientDataContext {
    private static final Logger LOG = LoggerFactory.getLogger(WebContext.class);
    /**
     * The value stays bound to the thread until it is set again on that same thread.
     */
    private static final ThreadLocal<ClaimStore> CLAIM_STORE = new ThreadLocal<>();

    public static void setCurrentClaimStore(ClaimStore claimStore) {
        LOG.debug("setCurrentClaimStore: {}, thread: {}", claimStore, Thread.currentThread().getName());
        CLAIM_STORE.set(claimStore);
    }

    @Override
    protected ClaimStore getCurrentClaimStoreImpl() {
        return CLAIM_STORE.get();
    }

    @Override
    public String toString() {
        return getClass().getName();
    }
}
