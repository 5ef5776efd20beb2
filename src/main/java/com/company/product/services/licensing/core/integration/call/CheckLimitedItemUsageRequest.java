/*
 * Mutable parameter object built with chained setters, since Lombok @Accessors(chain = true) makes
 * each setter return this. It is passed to LicensingIntegration.checkLimitedItemUsage. Every limit
 * is boxed and may be left null. The state and violation-date pairs carry the job's earlier result
 * into the check.
 */
package com.company.product.services.licensing.core.integration.call;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * Checks a job's units against the limits of the license: the limits, and the job's states and
 * violation dates so far.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class CheckLimitedItemUsageRequest {

    private Job job;
    private DateTime now;
    private boolean workloadLicense;
    /**
     * isVmLimitMode reads this field. It is false while the field is null.
     */
    private LicensingConstants.LIMIT_MODE limitMode;

    private Integer socketLimit;
    private Integer socketLimitForRtr;
    private Integer globalSocketLimit;
    private Integer globalSocketLimitForRtr;
    private Integer vmLimit;
    private Integer vmLimitForRtr;
    private Integer protectedVmLimit;
    private Integer protectedVmLimitForRtr;
    private Integer ec2InstanceLimit;
    private Integer physicalServerLimit;
    private Integer physicalWorkstationLimit;
    private Integer office365UserLimit;
    private Integer oracleDatabaseLimit;
    private Long nasSizeLimit;

    /**
     * The monitored VMs to check; null for the monitored VMs of the hypervisor.
     */
    private List<String> vmVids;

    /**
     * Earlier states, paired with the date each violation began. An integration compares them with
     * the new usage to decide the next state.
     */
    private LicensingJobStatus.LIMIT_STATE socketState;
    private DateTime socketViolationDate;
    private LicensingJobStatus.LIMIT_STATE vmState;
    private DateTime vmViolationDate;
    private LicensingJobStatus.LIMIT_STATE protectedVmState;
    private DateTime protectedVmViolationDate;

    public boolean isVmLimitMode() {
        return limitMode == LicensingConstants.LIMIT_MODE.VM;
    }

    /**
     * A workload license counts workloads against its VM count.
     */
    public Integer getWorkloadsLimit() {
        // There is no separate workload field: with a workload license, vmLimit holds the workload
        // limit. Setting vmLimit therefore changes both getters.
        return vmLimit;
    }

    public Integer getWorkloadsLimitForRtr() {
        return vmLimitForRtr;
    }
}
