/*
 * Accepts or rejects a request by its client IP, taken from the claim store, against single
 * addresses and hyphenated ranges read from the ambient data configuration. The constructor sorts
 * each configured entry into the range list or the address list. isValid checks the ranges first
 * and then the single addresses, where a loopback entry also admits every address the local host
 * name resolves to.
 */
package com.telmerex.ambientdata.web.filter;

import com.telmerex.ambientdata.AmbientDataContext;
import com.telmerex.ambientdata.claimstore.ClaimStore;
import com.telmerex.ambientdata.claimstore.ClaimStoreUtil;
import com.telmerex.configuration.ConfigurationException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WhiteListIpFilter extends WhiteListFilter {

    private static final Logger LOG = LoggerFactory.getLogger(WhiteListIpFilter.class);
    private static final String SUBNET_MASK_DELIMITER = "-";
    private static final String IPV6_LOCALHOST = "0:0:0:0:0:0:0:1";
    private static final String IPV4_LOCALHOST = "127.0.0.1";

    private List<InetAddress> ipsWhiteList = new ArrayList<>();
    private List<SubNetMask> masks = new ArrayList<>();


    /**
     * Entries that cannot be parsed or resolved are logged and skipped, so a single bad entry does
     * not stop the filter from being built.
     */
    public WhiteListIpFilter() throws ConfigurationException {
        List<String> ips = AmbientDataContext.getAmbientDataConfig().getIPAddresses();
        for (String ip : ips) {
            try {
                // Any entry containing a hyphen is parsed as a range; only entries without one are
                // resolved as single addresses or host names.
                if (ip.contains(SUBNET_MASK_DELIMITER)) {
                    SubNetMask mask = new SubNetMask(ip);
                    LOG.debug("Loaded mask from configuration: {}", ip);
                    masks.add(mask);
                }
                else {
                    InetAddress rightIp = InetAddress.getByName(ip);
                    LOG.debug("Loaded ip from the configuration: {}", rightIp);
                    ipsWhiteList.add(rightIp);
                }
            }
            catch (UnknownHostException e) {
                LOG.warn("IP is in the wrong format [{}]", ip);
            }
        }
    }

    @Override
    public boolean isValid(ClaimStore claimStore) {
        InetAddress ipAddress = ClaimStoreUtil.getClientIpAddressFromClaimStore(claimStore);
        boolean value = false;

        if (ipAddress != null) {
            // A request with no resolvable client IP is always rejected; the single-address scan
            // runs only when no range matched.
            value = this.validateIpWithMasks(ipAddress) || this.validateSameIp(ipAddress);
        }

        return value;
    }

    private boolean validateIpWithMasks(InetAddress ipAddress) {
        LOG.trace("Checking if the IP range match masks");
        // Ranges are scanned in configuration order and the first match ends the scan.
        for (SubNetMask mask : masks) {
            boolean valid = mask.isIpRange(ipAddress);
            if (valid) {
                LOG.trace("IP: {} match the range in the white list", ipAddress.getHostAddress());
                return valid;
            }
        }
        LOG.trace("IP: {} does not match the range in the white list", ipAddress.getHostAddress());
        return false;

    }

    private boolean validateSameIp(InetAddress ipAddress) {
        LOG.trace("Check if the IP is listed in the white list");
        boolean isValid = false;
        for (InetAddress ip : ipsWhiteList) {
            if (isLocalhostRepresentation(ip) && isLocalIp(ipAddress)) {
                isValid = true;
                break;
            }
            if (isIpsEquals(ip, ipAddress)) {
                isValid = true;
                break;
            }
        }

        if (isValid) {
            LOG.trace("IP: {} match the white list", ipAddress.getHostAddress());
        }
        else {
            LOG.trace("IP: {} does not match the white list", ipAddress.getHostAddress());
        }

        return isValid;
    }

    private boolean isIpsEquals(InetAddress firstAddress, InetAddress secondAddress) {
        // Comparison uses raw bytes, so a 4-byte IPv4 address never equals a 16-byte IPv6 address.
        byte[] firstIp = firstAddress.getAddress();
        byte[] secondIp = secondAddress.getAddress();
        return Arrays.equals(firstIp, secondIp);
    }

    private boolean isLocalIp(InetAddress ipAddress) {
        // The local addresses are resolved again on each call; nothing is cached between requests.
        final InetAddress[] localIps = getAllLocalhostIPs();
        // A failed lookup returns null here, which counts as "not local".
        if (localIps == null) {
            return false;
        }
        for (InetAddress ip : localIps) {
            if (isIpsEquals(ip, ipAddress)) {
                return true;
            }
        }
        return false;
    }

    private InetAddress[] getAllLocalhostIPs() {
        try {
            final String realLocalhostName = getLocalhostHostName();
            // Resolves the host's own name to all of its addresses, so a machine with several
            // interfaces yields several entries.
            return InetAddress.getAllByName(realLocalhostName);
        }
        catch (UnknownHostException e) {
            LOG.debug("Error trying to get all the IP address from the local computer.", e);
            return null;
        }
    }

    private boolean isLocalhostRepresentation(InetAddress ip) {
        // Compares the textual form, which is "0:0:0:0:0:0:0:1" for the IPv6 loopback.
        return IPV4_LOCALHOST.equals(ip.getHostAddress()) || IPV6_LOCALHOST.equals(ip.getHostAddress());
    }

    private String getLocalhostHostName() {
        try {
            final String localhostName = InetAddress.getLocalHost().getHostName();
            LOG.trace("Localhost hostname: {}", localhostName);
            return localhostName;
        }
        catch (UnknownHostException e) {
            LOG.trace("Error trying to find the localhost IP.");
            // Falls back to the name "localhost" when the host's own name cannot be determined, so
            // the later lookup still has a name to resolve.
            return "localhost";
        }
    }

    /**
     * Returns the filter's own list, so a caller's changes affect later checks.
     */
    public List<InetAddress> getIps() {
        return ipsWhiteList;
    }
    /**
     * Also returns the live list of ranges rather than a copy.
     */
    public List<SubNetMask> getMasks() {
        return masks;
    }
}
