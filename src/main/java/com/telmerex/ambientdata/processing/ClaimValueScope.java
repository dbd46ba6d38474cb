/*
 * The two scopes a claim value can have, request or session.
 */
package com.telmerex.ambientdata.processing;

public enum ClaimValueScope
{
    REQUEST,
    SESSION;

    /**
     * Case-sensitive match on the constant name: "SESSION" gives SESSION, while "session" or null
     * gives null.
     */
    public static ClaimValueScope fromString(String name)
    {
        for (ClaimValueScope claimValueScope : ClaimValueScope.values())
        {
            if (claimValueScope.name().equals(name))
            {
                return claimValueScope;
            }
        }
        return null;
    }
}
