/*
 * Holds the two values needed to address one VM on its host, the managed object id and the host
 * connection details, and its chained setters let both be filled in one expression. Neither field
 * is checked for null.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

/**
 * How to reach one VM: its managed object id and the connection to the vCenter or ESXi host that
 * holds it.
 */
public class VmwareVmInfo {

    private String morId;
    private VmwareHostInfo hostInfo;

    public VmwareVmInfo() {
    }

    public VmwareVmInfo(String morId, VmwareHostInfo hostInfo) {
        this.morId = morId;
        this.hostInfo = hostInfo;
    }

    public String getMorId() {
        return morId;
    }

    public VmwareVmInfo setMorId(String morId) {
        this.morId = morId;
        return this;
    }

    public VmwareHostInfo getHostInfo() {
        return hostInfo;
    }

    public VmwareVmInfo setHostInfo(VmwareHostInfo hostInfo) {
        this.hostInfo = hostInfo;
        return this;
    }
}
