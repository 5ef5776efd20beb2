/*
 * Plain request for detachJournalDisks, not sent through sendRequest. It names the VM by vmMorId
 * and the host by VmwareHypervisorHostInfo, and holds no credentials of its own.
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Detaches the journal disks from a replica VM.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class DetachJournalDisksRequest {

    private String vmMorId;
    private VmwareHypervisorHostInfo vmwareHypervisorHostInfo;
}
