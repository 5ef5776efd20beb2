/*
 * Pins NetAppUtils helpers: the LUN WWN built from a serial, the version and role gate, and the
 * HTTP status checks.
 */
package com.company.product.hypervisors.netapp.utils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NetAppUtilsTest {

    @Test
    void aLunWwnIsTheNetAppPrefixFollowedByTheHexOfItsSerial() {
        // The expected value is a fixed prefix followed by hex text built from the serial, and a
        // null serial gives null.
        assertEquals("600a098038303053453f463045727a6d", NetAppUtils.createLunWwn("800SE?F0Erzm"));
        assertNull(NetAppUtils.createLunWwn(null));
    }

    @Test
    void ontap96AndLaterWithAnAdminRoleAreSupported() {
        // 9.6 is the floor: any later major version passes whatever its minor, while 9.5 and 8.9
        // fail.
        assertTrue(NetAppUtils.isSupportedVersion(9, 6));
        assertTrue(NetAppUtils.isSupportedVersion(10, 0));
        assertFalse(NetAppUtils.isSupportedVersion(9, 5));
        assertFalse(NetAppUtils.isSupportedVersion(8, 9));
        assertTrue(NetAppUtils.isSupportedUserRole("admin"));
        assertFalse(NetAppUtils.isSupportedUserRole("readonly"));
        // The status arguments accept null, which is neither unauthorised nor an exception.
        assertTrue(NetAppUtils.isUnauthorized(401));
        assertTrue(NetAppUtils.isAccessDenied(403));
        assertFalse(NetAppUtils.isUnauthorized(null));
    }
}
