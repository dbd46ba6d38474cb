package com.telmerex.ambientdata.claimstore.cookie;

/**
 * One of the cookies that together carry the serialized claims.
 */
public class ClaimsCookie {

    private final String name;
    private final byte[] value;

    public ClaimsCookie(String name, byte[] value) {
        this.name = name;
        // The array is kept as given, not copied, so later changes to it show through getValue.
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public byte[] getValue() {
        return value;
    }
}
