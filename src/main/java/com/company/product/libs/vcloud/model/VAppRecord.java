/*
 * Plain holder of one admin vApp query record whose String fields are filled by matching attribute
 * names, so flags such as isBusy or isAutoNature stay text and are parsed by whoever reads them.
 */
package com.company.product.libs.vcloud.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A vApp, as the administrative query service lists it. Every value is kept as the text the
 * service gives.
 */
@Getter
@Setter
@ToString
public class VAppRecord {

    private String name;

    private String href;

    private String vdcName;

    /**
     * The link to the vApp's virtual datacenter.
     */
    private String vdc;

    private String org;

    private String ownerName;

    private String status;

    private String isEnabled;

    private String isBusy;

    private String honorBootOrder;

    private String isAutoNature;

    private String isDeployed;

    private String isExpired;

    private String isInMaintenanceMode;

    private String isVdcEnabled;

    private String lowestHardwareVersionInVApp;

    private String pvdcHighestSupportedHardwareVersion;

    private String memoryAllocationMB;

    private String storageKB;

    /**
     * Another name for the vdc field, which holds the datacenter's link rather than its name.
     */
    public String getVdcHref() {
        return vdc;
    }

    public String getLinkToDetails() {
        return href;
    }
}
