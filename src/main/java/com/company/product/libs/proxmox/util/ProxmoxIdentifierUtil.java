/*
 * Pulls the VM id out of an identifier such as "qemu/101" or "101", as text or as a Long.
 */
package com.company.product.libs.proxmox.util;

/**
 * Reads the VM id out of a virtual machine identifier. The identifier is the resource id the
 * server gives the VM ("qemu/101"); a bare VM id ("101") is read as it is.
 */
public final class ProxmoxIdentifierUtil {

    private ProxmoxIdentifierUtil() {
    }

    /**
     * The text after the last '/', trimmed; null for a null identifier.
     */
    public static String getVmId(String identifier) {
        if (identifier == null) {
            return null;
        }
        // lastIndexOf gives -1 when there is no '/', so "101" is kept whole; "qemu/ 101 " gives
        // "101", and "qemu/" gives an empty string.
        return identifier.substring(identifier.lastIndexOf('/') + 1).trim();
    }

    /**
     * The VM id as a number; a non-numeric id throws NumberFormatException.
     */
    public static Long getVmIdAsLong(String identifier) {
        String vmId = getVmId(identifier);
        // An empty id, as from "qemu/", also throws NumberFormatException.
        return vmId == null ? null : Long.valueOf(vmId);
    }
}
