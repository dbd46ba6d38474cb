/*
 * Base type for whitelist checks: a subclass decides from a claim store whether the request
 * passes.
 */
package com.telmerex.ambientdata.web.filter;

import com.telmerex.ambientdata.claimstore.ClaimStore;
import com.telmerex.configuration.ConfigurationException;

public abstract class WhiteListFilter {

    public WhiteListFilter() throws ConfigurationException {

    }

    public abstract boolean isValid(ClaimStore claimStore);
}
