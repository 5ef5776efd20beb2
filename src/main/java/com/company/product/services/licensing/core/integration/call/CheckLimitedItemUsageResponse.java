/*
 * Immutable result that a LicensingIntegration returns from checkLimitedItemUsage. The
 * constructors accept raw Collections, so callers can pass lists of any element type. Each null
 * list becomes an empty list, which lets readers loop over every getter without a null check. The
 * states are kept as given, null included. The ten-argument constructor delegates to the
 * eleven-argument one with a null protected-VM state.
 */
package com.company.product.services.licensing.core.integration.call;

import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.job.management.core.model.JobHostInfo;
import com.company.product.services.licensing.allocation.model.UsedNasInfo;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus;

import java.util.Collection;
import java.util.Collections;

import lombok.Getter;
import lombok.ToString;

/**
 * The units that a job uses, per unit type, and the job's states against the limits. A null
 * state leaves that state of the job as it was.
 */
@Getter
@ToString
@SuppressWarnings({"unchecked", "rawtypes"})
public class CheckLimitedItemUsageResponse {

    private final Collection<JobHostInfo> hostList;
    private final Collection<LicensedUnitIdentifier> vmList;
    private final Collection<LicensedUnitIdentifier> ec2InstanceList;
    private final Collection<LicensedUnitIdentifier> physicalServerList;
    private final Collection<LicensedUnitIdentifier> physicalWorkstationList;
    private final Collection<LicensedUnitIdentifier> office365UserList;
    private final Collection<LicensedUnitIdentifier> oracleDatabaseServerList;
    private final Collection<UsedNasInfo> nasList;
    private final LicensingJobStatus.LIMIT_STATE socketState;
    private final LicensingJobStatus.LIMIT_STATE vmState;
    private final LicensingJobStatus.LIMIT_STATE protectedVmState;

    // The raw parameter types are the reason the class suppresses unchecked and rawtypes warnings.
    // Elements are cast to the declared types only when a reader takes them out.
    public CheckLimitedItemUsageResponse(Collection hostList, Collection vmList, Collection ec2InstanceList,
                                         Collection physicalServerList, Collection physicalWorkstationList,
                                         Collection office365UserList, Collection oracleDatabaseServerList, Collection nasList,
                                         LicensingJobStatus.LIMIT_STATE socketState, LicensingJobStatus.LIMIT_STATE vmState,
                                         LicensingJobStatus.LIMIT_STATE protectedVmState) {
        // Lists passed in are kept, not copied. A list that was null becomes the shared immutable
        // empty list, so callers must not add to what the getters return.
        this.hostList = orEmpty(hostList);
        this.vmList = orEmpty(vmList);
        this.ec2InstanceList = orEmpty(ec2InstanceList);
        this.physicalServerList = orEmpty(physicalServerList);
        this.physicalWorkstationList = orEmpty(physicalWorkstationList);
        this.office365UserList = orEmpty(office365UserList);
        this.oracleDatabaseServerList = orEmpty(oracleDatabaseServerList);
        this.nasList = orEmpty(nasList);
        // Stored without a default, unlike the lists. A null here keeps the job's earlier socket
        // state.
        this.socketState = socketState;
        this.vmState = vmState;
        this.protectedVmState = protectedVmState;
    }

    /**
     * For hypervisors that count no protected VMs: their state stays as it was.
     */
    public CheckLimitedItemUsageResponse(Collection hostList, Collection vmList, Collection ec2InstanceList,
                                         Collection physicalServerList, Collection physicalWorkstationList,
                                         Collection office365UserList, Collection oracleDatabaseServerList, Collection nasList,
                                         LicensingJobStatus.LIMIT_STATE socketState, LicensingJobStatus.LIMIT_STATE vmState) {
        // Fills the protected-VM state with null, so the job's earlier protected-VM state stays as
        // it was.
        this(hostList, vmList, ec2InstanceList, physicalServerList, physicalWorkstationList, office365UserList,
                oracleDatabaseServerList, nasList, socketState, vmState, null);
    }

    // Returns the argument itself when it is not null, so a non-null empty collection stays that
    // same object.
    private static Collection orEmpty(Collection collection) {
        return collection == null ? Collections.emptyList() : collection;
    }
}
