/*
 * Plain request with chained setters. It is not a RealtimeReplicationRequest, so it goes through
 * attachJournalDisks rather than sendRequest. disksPath can be the list that a detach returned.
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Attaches the journal disks at the given paths to a replica VM again.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class AttachJournalDisksRequest {

    private String vmMorId;
    private VmwareHypervisorHostInfo vmwareHypervisorHostInfo;
    private List<String> disksPath;
}
