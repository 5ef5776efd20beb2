/*
 * Static helpers that classify values reported by a NetApp storage system: whether a version is at
 * least 9.6, whether a user role is accepted, whether an HTTP status is 401 or 403, whether a
 * volume state is online, and how a LUN serial number becomes a lowercase hex device identifier.
 */
package com.company.product.hypervisors.netapp.utils;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

import org.springframework.http.HttpStatus;

public class NetAppUtils {

    private static final Integer MIN_MAJOR_SUPPORTED_VERSION = 9;
    private static final Integer MIN_MINOR_SUPPORTED_VERSION = 6;

    private static final Set<String> SUPPORTED_NETAPP_USER_ROLE = new HashSet<>(Collections.singletonList("admin"));

    private static final String NETAPP_VMWARE_DATASTORE_DEVICE_PREFIX = "600a0980";

    /**
     * Compares the major version first, so any higher major passes whatever the minor: 10.0
     * passes, 9.6 passes, 9.5 fails. Unboxing makes a null major throw NullPointerException, and a
     * null minor throws only when major is 9.
     */
    public static boolean isSupportedVersion(Integer major, Integer minor) {
        return major > MIN_MAJOR_SUPPORTED_VERSION ||
                (major.equals(MIN_MAJOR_SUPPORTED_VERSION) && minor >= MIN_MINOR_SUPPORTED_VERSION);
    }

    /**
     * Exact, case-sensitive match against the single accepted role "admin". A null role gives
     * false, because HashSet allows a null lookup.
     */
    public static boolean isSupportedUserRole(String role) {
        return SUPPORTED_NETAPP_USER_ROLE.contains(role);
    }

    public static boolean isUnauthorized(Integer httpResponseCode) {
        return httpResponseCode != null &&
                httpResponseCode.equals(HttpStatus.UNAUTHORIZED.value());
    }

    public static boolean isAccessDenied(Integer httpResponseCode) {
        return httpResponseCode != null &&
                httpResponseCode.equals(HttpStatus.FORBIDDEN.value());
    }

    public static boolean isVolumeOnline(String state) {
        return state != null &&
                state.equals("online");
    }

    /**
     * Hex-encodes the UTF-8 bytes of the serial, prepends the fixed prefix and lowercases the
     * result. For example, serial "AB" gives bytes 0x41 0x42, so the result is "600a09804142". A
     * null serial gives null.
     */
    public static String createLunWwn(String serialNumber) {
        if (serialNumber == null) {
            return null;
        }
        byte[] myBytes = serialNumber.getBytes(StandardCharsets.UTF_8);
        return (NETAPP_VMWARE_DATASTORE_DEVICE_PREFIX + DatatypeConverter.printHexBinary(myBytes)).toLowerCase();
    }

}
