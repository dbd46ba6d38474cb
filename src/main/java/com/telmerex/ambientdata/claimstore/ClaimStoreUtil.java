package com.telmerex.ambientdata.claimstore;

import com.telmerex.ambientdata.web.WebClaims;
import com.telmerex.util.StringUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper for reading the client address out of a claim store's server variables.
 */
public class ClaimStoreUtil {

    /**
     * The SLF4J logger used for the Ambient Data Framework.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ClaimStoreUtil.class);
    
    /**
     * Gets the ClientIP adress from the ClaimStore if there is one.
     * @param claimStore ClaimStore to be searched for the IP.
     * @return The IP adress if found.
     */
    public static InetAddress getClientIpAddressFromClaimStore(ClaimStore claimStore)  {
        // Stays null when the store, the server variables or REMOTE_HOST is missing or empty, or
        // the address can't be resolved.
        InetAddress result = null;
        
        try {
            LOG.trace("Getting IP address from the ClaimStore.");
            if (claimStore != null) {
                
                // Unchecked cast; only UnknownHostException is caught, so a value that is not a
                // Map throws from here.
                @SuppressWarnings("unchecked")
                Map<String, String> serverVars = (Map<String, String>)claimStore.get(WebClaims.SERVER_VARIABLES);
                if( serverVars != null) {
                    String ip = serverVars.get("REMOTE_HOST");
                    if(StringUtils.isEmpty(ip)) {
                        LOG.trace("IP was not found in the ClaimStore.");
                    } else {
                        // A host name rather than a literal address makes getByName resolve it
                        // through name lookup.
                        result = InetAddress.getByName(ip);
                        LOG.trace("Found an IP: {}", ip);
                    }
                } else {
                    LOG.trace("The SERVER VARIABLES are not present in the ClaimStore!");
                }               
            }
        }
        catch (UnknownHostException e) {
           LOG.debug("IP is in the wrong format.");
        }
        return result;
    }
}
