/*
 * Checks the white list of the default test configuration through the filter the factory builds.
 * Each check puts one client address into a fresh claim store as the REMOTE_HOST server variable
 * and asks the filter whether it admits it.
 */
package com.telmerex.ambientdata.web;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmerex.ambientdata.AmbientDataContext;
import com.telmerex.ambientdata.claimstore.ClaimStore;
import com.telmerex.ambientdata.web.filter.WhiteListFilter;
import com.telmerex.ambientdata.web.filter.WhiteListFilterFactory;
import com.telmerex.ambientdata.web.filter.WhiteListIpFilter;

import java.net.InetAddress;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The white list of the test configuration, 127.0.0.1, 203.0.113.1-203.0.113.9 and 198.51.100.7,
 * and the broken range 198.51.100.20-, which is skipped.
 */
class WhiteListTest {

    private static WhiteListFilter whiteList;

    @BeforeAll
    static void setContext() throws Exception {
        AmbientDataContext.setContext(new WebContext());
        // Built once and shared by all tests.
        whiteList = WhiteListFilterFactory.newWhiteListFilter();
    }

    private static boolean admits(String address) {
        ClaimStore claimStore = new ClaimStore();
        // Only REMOTE_HOST is set in the server variables, so the filter decides on the client
        // address alone.
        claimStore.put(WebClaims.SERVER_VARIABLES, Map.of("REMOTE_HOST", address));
        return whiteList.isValid(claimStore);
    }

    @Test
    void admitsListedAddressesRangesAndThisMachine() throws Exception {
        assertTrue(whiteList instanceof WhiteListIpFilter);
        assertTrue(admits("198.51.100.7"));
        assertTrue(admits("203.0.113.1"));
        assertTrue(admits("203.0.113.9"));
        // Every address of this machine's host name is admitted, even though none of them is on
        // the list.
        for (InetAddress local : InetAddress.getAllByName(InetAddress.getLocalHost().getHostName())) {
            assertTrue(admits(local.getHostAddress()), local.toString());
        }
    }

    @Test
    void refusesOtherAddressesAndRequestsWithoutOne() {
        // One past the end of the range and one past the single address are refused.
        assertFalse(admits("203.0.113.10"));
        assertFalse(admits("198.51.100.8"));
        // Refused because the broken range that starts here is skipped rather than read as
        // open-ended.
        assertFalse(admits("198.51.100.20"));
        // A store with no server variables is refused.
        assertFalse(whiteList.isValid(new ClaimStore()));
    }
}
