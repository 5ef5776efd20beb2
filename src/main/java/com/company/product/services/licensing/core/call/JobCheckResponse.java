/*
 * Immutable result of a job licensing check: whether the job is licensed, its licensing status,
 * and its hosts and licensed units grouped by workload kind. Lombok generates the all-field
 * constructor, getters, equality over every field and the string form.
 */
package com.company.product.services.licensing.core.call;

import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.job.management.core.model.JobHostInfo;
import com.company.product.services.licensing.allocation.model.UsedNasInfo;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * The generated constructor takes its arguments in field declaration order, so reordering or
 * adding fields changes every caller.
 */
@AllArgsConstructor
@Getter
@EqualsAndHashCode
@ToString
public class JobCheckResponse {

    /**
     * Lombok names this boolean getter isLicensed().
     */
    private final boolean licensed;

    private final LicensingJobStatus licensedUnitJobStatus;
    private final Collection<JobHostInfo> hostList;
    private final Collection<LicensedUnitIdentifier> vmList;
    private final Collection<LicensedUnitIdentifier> ec2InstanceList;
    private final Collection<LicensedUnitIdentifier> physicalServerList;
    private final Collection<LicensedUnitIdentifier> physicalWorkstationList;
    private final Collection<LicensedUnitIdentifier> office365UserList;
    private final Collection<LicensedUnitIdentifier> oracleDatabaseServerList;
    private final Collection<UsedNasInfo> nasList;
}
