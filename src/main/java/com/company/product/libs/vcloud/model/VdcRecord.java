/*
 * Holder whose String fields come by attribute name from an admin vdc query record, while the
 * resource pool, hardware version and both lists are added afterwards from further documents of
 * that same datacenter.
 */
package com.company.product.libs.vcloud.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A virtual datacenter, as the query service lists it, completed with the resource pool that
 * backs it and the newest VM hardware version it supports. Query values are kept as text.
 */
@Getter
@Setter
@ToString
public class VdcRecord {

    private String name;

    private String href;

    private String orgName;

    private String org;

    private String vc;

    private String vcName;

    private String status;

    private String isEnabled;

    private String isBusy;

    private String isSystemVdc;

    /**
     * The managed object id of the resource pool in the vCenter, e.g. "resgroup-8".
     */
    private String resourcePoolMoRef;

    /**
     * The newest hardware version the provider supports, e.g. "vmx-19".
     */
    private String highestSupportedHardwareVersion;

    /**
     * The networks the datacenter offers, read from its own document.
     */
    private final List<VdcNetworkRecord> networks = new ArrayList<>();

    /**
     * The storage profiles of the datacenter, read from its own document.
     */
    private final List<VdcStorageProfileRecord> storageProfiles = new ArrayList<>();

    /**
     * Another name for href, the link from which the datacenter's uuid is cut to fetch those
     * further documents.
     */
    public String getLinkToDetails() {
        return href;
    }
}
