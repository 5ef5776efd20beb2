/*
 * Holds the settings of one replica recovery in fields with chained Lombok accessors. One class
 * serves both kinds of replica. The savepoint fields are there for a revert to a savepoint.
 * selectedTime, the journal extent fields and journalServiceHostInfo are there for a real-time
 * replica failover.
 */
package com.company.product.api.plugin.plugins.vmware.job.recovery.vm;

import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.lock.Lock;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.replication.RealtimeReplicationHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * The recovery of a VM from its replica that the program hands to the VMware plugin.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VmRecoveryJobImpl implements VmRecoveryJob {

    private String uuid;
    private String name;
    private DateTime jobStartDate;
    private VmwareHypervisorHostInfo sourceHostInfo;
    private JobObjectInfo sourceVm;
    private VmRecoveryMappingInfo mappingInfo;
    private String targetVmName;
    private String sourceSavepointIdentifier;
    private String lastSavepointUuid;
    private Boolean powerVmOn;
    private Boolean generateMac;
    private String formattedJobStartDate;
    /**
     * Boxed, like journalExtentTime, so it reads null until set, unlike the primitive flags.
     */
    private Long selectedTime;
    private String journalExtentId;
    private Long journalExtentTime;
    private boolean removeJournalDisks;
    private boolean realtimeReplicaFailover;
    private RealtimeReplicationHostInfo journalServiceHostInfo;
    /**
     * Unlike the other jobs, this job holds the lock directly rather than on a TargetHostInfo.
     */
    private Lock targetTransporterLock;
    private TransporterHostInfo sourceTransporter;
    private byte[] customState;

    @Override
    public String toString() {
        // Prints only uuid and name.
        return "VmRecoveryJobImpl[uuid=" + uuid + ", name=" + name + "]";
    }
}
