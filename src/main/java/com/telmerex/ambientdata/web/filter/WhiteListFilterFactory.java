/*
 * Creates the whitelist filter chosen by the ambient data configuration. It returns null when no
 * whitelist is configured, a reflectively created custom filter when a class name is given, and
 * otherwise the IP-based filter built from the configured addresses.
 */
package com.telmerex.ambientdata.web.filter;

import com.telmerex.ambientdata.AmbientDataConfig;
import com.telmerex.ambientdata.AmbientDataContext;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.util.ReflectionUtil;
import com.telmerex.util.TelmerexReflectionException;

public final class WhiteListFilterFactory {

    private WhiteListFilterFactory() {

    }

    public static WhiteListFilter newWhiteListFilter() throws TelmerexReflectionException, ConfigurationException {
        AmbientDataConfig config = AmbientDataContext.getAmbientDataConfig();
        WhiteListFilter whiteList = null;
        // Without a configured whitelist the method returns null, so callers must treat null as
        // "no filtering".
        if (config.isWhiteListFilterConfigured()) {
            String className = config.getWhiteListFilterCustomClassName();
            if (className != null) {
                // The class name is trimmed so surrounding spaces in configuration do not break
                // the class lookup.
                whiteList = (WhiteListFilter) ReflectionUtil.loadClassInstance(className.trim(), WhiteListFilter.class,
                        new Object[0]);
            } else {
                whiteList = new WhiteListIpFilter();
            }
        }
        return whiteList;
    }
}
