package com.telmerex.ambientdata.example;

import com.telmerex.ambientdata.claimstore.ClaimStore;
import com.telmerex.ambientdata.processing.AbstractClaimProcessor;

import java.net.URI;

/**
 * Counts the requests of the session, at request start, in the SESSION claim example:session:requests.
 */
public class RequestCounter extends AbstractClaimProcessor {

    private static final URI REQUESTS = URI.create("example:session:requests");

    @Override
    public void onRequestStart(ClaimStore claimStore) {
        // Null on the first request of the session, so the count starts at 1.
        Integer requests = claimStore.get(REQUESTS, Integer.class);
        claimStore.put(REQUESTS, requests == null ? 1 : requests + 1);
    }
}
