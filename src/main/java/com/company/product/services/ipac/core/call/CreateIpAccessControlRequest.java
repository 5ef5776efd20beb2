/*
 * Holds the three values for creating an IP access control entry, with setters returning this so a
 * request can be built in one chained expression.
 */
package com.company.product.services.ipac.core.call;

/**
 * An address range allowed to reach the director: an address, its subnet mask and a description.
 * Setters return this.
 */
public class CreateIpAccessControlRequest {

    private String ipAddress;

    private String subnetMask;

    private String description;

    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * No format check is made here: any string, null included, is stored as given, and the same
     * holds for the mask and description.
     */
    public CreateIpAccessControlRequest setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
        return this;
    }

    public String getSubnetMask() {
        return subnetMask;
    }

    public CreateIpAccessControlRequest setSubnetMask(String subnetMask) {
        this.subnetMask = subnetMask;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public CreateIpAccessControlRequest setDescription(String description) {
        this.description = description;
        return this;
    }
}
