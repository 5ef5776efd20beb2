/*
 * Checks the IPv4 helpers of NetworkUtils: whitelist patterns compared octet by octet, wildcard
 * patterns compared under a subnet mask, and addresses packed into an int. The ip helper gets
 * address bytes from InetAddress, which parses a literal address without any lookup.
 */
package com.company.product.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NetworkUtilsTest {

    private static byte[] ip(String address) throws UnknownHostException {
        return InetAddress.getByName(address).getAddress();
    }

    @Test
    void aWhitelistEntryMatchesOctetByOctetWithStarsForAnyValue() {
        assertTrue(NetworkUtils.matchesWildcard("192.168.7.20", "192.168.*.20"));
        assertTrue(NetworkUtils.matchesWildcard("192.168.7.20", "192.168.7.20"));
        assertFalse(NetworkUtils.matchesWildcard("192.168.7.21", "192.168.*.20"));
        // A pattern with fewer octets than the address does not match, even though the octets it
        // has agree.
        assertFalse(NetworkUtils.matchesWildcard("192.168.7.20", "192.168.*"));
    }

    @Test
    void aWildcardPatternUnderAMaskCoversItsWholeNetwork() throws UnknownHostException {
        byte[] mask = ip("255.255.255.0");
        assertTrue(NetworkUtils.isIPInRangeForSingleWildcard(ip("10.1.200.77"), "10.1.*.5", mask));
        assertTrue(NetworkUtils.isIPInRangeForSingleWildcard(ip("10.1.2.255"), "10.1.2.5", mask));
        assertFalse(NetworkUtils.isIPInRangeForSingleWildcard(ip("10.1.3.1"), "10.1.2.5", mask));
        // The second octet, 2, differs from the pattern's 1, and the star in the third octet does
        // not change that.
        assertFalse(NetworkUtils.isIPInRangeForSingleWildcard(ip("10.2.2.5"), "10.1.*.5", mask));
    }

    @Test
    void anAddressBecomesItsIntegerInNetworkOrder() throws UnknownHostException {
        assertEquals(0x0A000102, NetworkUtils.ipToInt(InetAddress.getByName("10.0.1.2")));
        assertEquals(0xC0A80114, NetworkUtils.ipToInt(InetAddress.getByName("192.168.1.20")));
        assertTrue(NetworkUtils.isSpecialTarget("ISOLATED_NETWORK"));
        assertFalse(NetworkUtils.isSpecialTarget("SKIP_NETWORK_ADAPTER"));
    }
}
