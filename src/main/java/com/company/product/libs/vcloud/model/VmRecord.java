/*
 * Holder of one VM read from a vApp document: text fields, a spec section, lists of advanced
 * settings and hardware items, and a disk-to-datastore map, all filled by adding to the
 * collections the getters return. The two lookup methods scan those lists from the start and
 * return the first match.
 */
package com.company.product.libs.vcloud.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A VM of a vApp as its document describes it: status (the numeric vCloud status as text), its
 * specification, network connections, advanced settings, virtual hardware, and where it runs in
 * vCenter (managed object ids of the VM, its host and datastore).
 */
@Getter
@Setter
@ToString
public class VmRecord {

    private String id;

    private String href;

    private String name;

    private String description;

    private String status;

    private Boolean deployed;

    private String vmMoRef;

    private String hostMoRef;

    private String datastoreMoRef;

    private String vAppScopedLocalId;

    private ReferenceType vmStorageProfile;

    /**
     * Starts as an empty spec, so its fields can be set or read even when the document had no
     * VmSpecSection.
     */
    private VmSpecSection vmSpecSection = new VmSpecSection();

    /**
     * Stays null unless set; readVms sets it only when the VM has a NetworkConnectionSection, so
     * callers check for null before iterating.
     */
    private List<VmNetworkConnection> vmNetworkConnections;

    private final List<VmExtraConfig> vmExtraConfigs = new ArrayList<>();

    private final List<VmVirtualHardware> vmVirtualHardware = new ArrayList<>();

    /**
     * The datastore of each disk, keyed by disk id.
     */
    private final Map<String, String> vmDiskDatastores = new HashMap<>();

    public String getvAppScopedLocalId() {
        return vAppScopedLocalId;
    }

    public void setvAppScopedLocalId(String vAppScopedLocalId) {
        this.vAppScopedLocalId = vAppScopedLocalId;
    }

    /**
     * The advanced setting with the key; null when the VM has none.
     */
    public VmExtraConfig getVmExtraConfigByKey(String key) {
        for (VmExtraConfig config : vmExtraConfigs) {
            // Keys are compared exactly, case included, and the first setting with that key wins.
            if (config.getKey().equals(key)) {
                return config;
            }
        }
        return null;
    }

    /**
     * The hardware item with the instance id and resource type; null when there is none.
     */
    public VmVirtualHardware getVmVirtualHardwareByIdAndType(String instanceId, String resourceType) {
        for (VmVirtualHardware item : vmVirtualHardware) {
            // Both arguments must be non-null because equals is called on them; both are compared
            // as text, e.g. instance "2000" with resource type "17".
            if (instanceId.equals(item.getInstanceId()) && resourceType.equals(item.getResourceType())) {
                return item;
            }
        }
        return null;
    }
}
