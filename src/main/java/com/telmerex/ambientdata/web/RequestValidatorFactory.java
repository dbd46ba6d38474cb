/*
 * Builds the optional request validator named in the ambient data configuration, creating it by
 * reflection with no constructor arguments.
 */
package com.telmerex.ambientdata.web;

import com.telmerex.ambientdata.AmbientDataContext;
import com.telmerex.util.ReflectionUtil;
import com.telmerex.util.TelmerexReflectionException;

public final class RequestValidatorFactory {

    private RequestValidatorFactory() {

    }

    public static RequestValidator newRequestValidator() throws TelmerexReflectionException {
        String requestValidatorClass = AmbientDataContext.getAmbientDataConfig().getRequestValidator();
        // When no validator class is configured the result is null, so callers must treat null as
        // "no extra validation".
        return requestValidatorClass != null ?
                (RequestValidator) ReflectionUtil.loadClassInstance(requestValidatorClass, RequestValidator.class,
                        new Object[0]) :
                null;
    }

}
