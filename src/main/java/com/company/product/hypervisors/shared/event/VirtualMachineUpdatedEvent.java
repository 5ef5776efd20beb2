/*
 * Immutable, transient and silent event raised after a known virtual machine was updated. It
 * carries the VM's vid, its current name and the IP addresses its guest reports, all fixed at
 * construction.
 */
package com.company.product.hypervisors.shared.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.BasicEvent;

import java.util.List;

/**
 * Raised by a discovery after it updated a known virtual machine: its vid, its name and the IP
 * addresses its guest reports now. A transporter running in that VM follows the new name and
 * address.
 */
@EventObject(id = "discovery.vm.updated", uuid = "1DBC2FFEDC1549E4B8449E548C193F0E", isTransient = true, isSilent = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class VirtualMachineUpdatedEvent implements BasicEvent {

    private final String vmVid;
    private final String vmName;
    // Kept as the given reference and returned as is by the getter.
    private final List<String> ipAddresses;

    // No argument is checked; any of them may be null.
    public VirtualMachineUpdatedEvent(String vmVid, String vmName, List<String> ipAddresses) {
        this.vmVid = vmVid;
        this.vmName = vmName;
        this.ipAddresses = ipAddresses;
    }

    public String getVmVid() {
        return vmVid;
    }

    public String getVmName() {
        return vmName;
    }

    public List<String> getIpAddresses() {
        return ipAddresses;
    }
}
