/*
 * Mutable job object for recovering a Nutanix VM from its replica, filled through Lombok's chained
 * setters. It implements only StatefulJob, with no job-specific interface, so callers read its
 * fields through this class's getters. toString prints only uuid and name.
 */
package com.company.product.api.plugin.plugins.nutanix.job.recovery.vm;

import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.plugins.nutanix.common.NutanixHypervisorHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * The recovery of a Nutanix VM from its replica that the program hands to the Nutanix plugin.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VmRecoveryJobImpl implements StatefulJob {

    private String uuid;
    private String name;
    private DateTime jobStartDate;
    private NutanixHypervisorHostInfo sourceHostInfo;
    private JobObjectInfo sourceVm;
    private VmRecoveryMappingInfo mappingInfo;
    private String targetVmName;
    private String sourceSavepointIdentifier;
    private String lastSavepointUuid;
    /**
     * Boxed, so null stands for unset alongside true and false; generateMac works the same way.
     */
    private Boolean powerVmOn;
    private Boolean generateMac;
    private String formattedJobStartDate;
    private byte[] customState;

    @Override
    public String toString() {
        return "VmRecoveryJobImpl[uuid=" + uuid + ", name=" + name + "]";
    }
}
