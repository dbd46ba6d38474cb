package com.telmerex.ambientdata.web;

import com.telmerex.ambientdata.claimstore.ClaimStore;
import com.telmerex.security.UnauthorizedException;

import javax.servlet.http.HttpServletResponse;

/**
 * This interface is used to allow custom validations on all request.
 *
 */
public interface RequestValidator {

    /**
     * Throws UnauthorizedException when the claims in the given store fail the custom check.
     */
    void validate(ClaimStore claimStore) throws UnauthorizedException;

    /**
     * Writes the rejection to the response after validate has thrown.
     */
    void handleUnauthorizedRequest(HttpServletResponse response);

}
