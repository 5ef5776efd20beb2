/*
 * Plain holder; the size stays text and is parsed only when disk sizes are summed, and a disk
 * without its own storage profile carries the VM's.
 */
package com.company.product.libs.vcloud.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One disk of a VM's specification: its id within the VM, its size in MB and its storage
 * profile.
 */
@Getter
@Setter
@ToString
public class VmDiskSettings {

    private String diskId;

    private String sizeMb;

    private String busType;

    private String busNumber;

    private String unitNumber;

    private ReferenceType storageProfile;
}
