package com.telmerex.ambientdata.claimstore;

/**
 * How a claim may be changed once it is in a ClaimStore.
 */
public enum ClaimType {
    /** Can be changed and removed. */
    NORMAL,
    /** Can be neither changed nor removed. */
    READ_ONLY,
    /** Can be set once it has no value, and never removed. */
    IMMUTABLE
}
