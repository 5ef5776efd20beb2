package com.company.product.hypervisors.vmware.discovery.core.services.vm;

import com.company.product.services.i18n.RenderingUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * What a discovered VM is known by: its name and managed object id, its hardware and instance
 * uuids, location id, configuration path, guest id, hardware version, the MAC addresses of its
 * NICs in device order, the uuid the product wrote into its extra config, and whether fault
 * tolerance is on. Stored VMs are matched against it.
 */
@Getter
public class VmIdentityInfo {

    private final String name;
    private final String morId;
    private final String hwUuid;
    private final String instanceUuid;
    private final String locationId;
    private final String vmPathName;
    private final String guestId;
    private final String version;
    private final List<String> macAddresses;
    private final String customUuid;
    private final boolean ftEnabled;

    public VmIdentityInfo(String name, String morId, String hwUuid, String instanceUuid, String locationId, String vmPathName,
            String guestId, String version, List<String> macAddresses, String customUuid, boolean ftEnabled) {
        this.name = name;
        this.morId = morId;
        this.hwUuid = hwUuid;
        this.instanceUuid = instanceUuid;
        this.locationId = locationId;
        this.vmPathName = vmPathName;
        this.guestId = guestId;
        this.version = version;
        // A null list becomes a new empty ArrayList, so getMacAddresses never returns null; a
        // non-null list is kept by reference, not copied.
        this.macAddresses = macAddresses == null ? new ArrayList<>() : macAddresses;
        this.customUuid = customUuid;
        this.ftEnabled = ftEnabled;
    }

    /**
     * Only the name and managed object id are known; everything else is empty.
     */
    public static VmIdentityInfo empty(String name, String morId) {
        // Passes a fresh empty list rather than null and false for fault tolerance, so the result
        // behaves like any other instance that simply has no data.
        return new VmIdentityInfo(name, morId, null, null, null, null, null, null, new ArrayList<>(), null, false);
    }

    @Override
    public String toString() {
        return "VmIdentityInfo{" +
                "name='" + name + '\'' +
                ", morId='" + morId + '\'' +
                ", hwUuid='" + RenderingUtils.obfuscate(hwUuid) + '\'' +
                ", instanceUuid='" + RenderingUtils.obfuscate(instanceUuid) + '\'' +
                ", locationId='" + locationId + '\'' +
                ", vmPathName='" + vmPathName + '\'' +
                ", guestId='" + guestId + '\'' +
                ", version='" + version + '\'' +
                ", macAddresses=" + macAddresses +
                ", customUuid='" + customUuid + '\'' +
                ", ftEnabled=" + ftEnabled +
                '}';
    }
}
