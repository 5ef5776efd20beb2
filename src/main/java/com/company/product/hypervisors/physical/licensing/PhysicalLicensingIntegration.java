/*
 * Licensing hook for physical machines: it splits a job's source machines into physical servers
 * and physical workstations, checks each group against its own limit from the request, and reports
 * the combined limit state. checkLimitedItemUsage gathers both groups through two private scans of
 * the job's objects, then picks the workload check or the per-limit check based on the request.
 * addJobState records the job's licensed units with the licensing service, and the other overrides
 * map generic property classes and the allocation unit type to their physical values.
 */
package com.company.product.hypervisors.physical.licensing;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.call.JobObjectSourceInfoResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.licensing.allocation.call.AddJobStateRequest;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.integration.AbstractSharedLicensingIntegration;
import com.company.product.services.licensing.core.integration.LicensingIntegrationException;
import com.company.product.services.licensing.core.integration.call.CheckLimitedItemUsageRequest;
import com.company.product.services.licensing.core.integration.call.CheckLimitedItemUsageResponse;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class PhysicalLicensingIntegration extends AbstractSharedLicensingIntegration {

    /**
     * Any Throwable from the scans or the limit checks, unchecked ones included, is wrapped in
     * LicensingIntegrationException, so callers see only that type.
     */
    @Override
    public CheckLimitedItemUsageResponse checkLimitedItemUsage(CheckLimitedItemUsageRequest request) throws LicensingIntegrationException {
        try {
            // CHECK PHYSICAL SERVERS AND PHYSICAL WORKSTATIONS LIMITS
            Job job = request.getJob();
            // The vms list holds physical server identifiers and the hosts list physical
            // workstation identifiers; each scan walks the job's objects on its own, so the job is
            // read twice.
            JobObjectSourceInfoResponse vmsSourceInfoResponse = getPhysicalServerJobObjectSourceInfo(job);
            JobObjectSourceInfoResponse hostsSourceInfoResponse = getPhysicalWorkstationJobObjectSourceInfo(job);

            List<LicensedUnitIdentifier> vmsSourceItems = vmsSourceInfoResponse.getSourceItems();
            List<LicensedUnitIdentifier> hostsSourceItems = hostsSourceInfoResponse.getSourceItems();

            // Workload licenses go to the inherited workload check; otherwise each unit kind is
            // checked against its own limit in determineLimitViolationState.
            LicensingJobStatus.LIMIT_STATE limitState = request.isWorkloadLicense() 
                    ? determineWorkloadLimitViolationState(request, vmsSourceItems, hostsSourceItems)
                    : determineLimitViolationState(request, vmsSourceItems, hostsSourceItems);

            // Only the server and workstation slots carry data, the other lists are empty, and the
            // socket state is passed through from the request unchanged.
            return new CheckLimitedItemUsageResponse(
                    Collections.emptyList(), 
                    Collections.emptyList(), 
                    Collections.emptyList(), 
                    vmsSourceItems,
                    hostsSourceItems,
                    Collections.emptyList(),
                    Collections.emptyList(),
                    Collections.emptyList(),
                    request.getSocketState(),
                    limitState
                    );
        } catch (Throwable t) {
            throw new LicensingIntegrationException(t);
        }
    }

    /**
     * A null limit counts as no limit for that kind, so it never causes a violation. The limit
     * passed on is the server limit when the server check fails, otherwise the workstation limit:
     * server limit 5 failed and workstation limit 10 met gives isJobLimits false and limit 5,
     * while both met gives true and 10, or null if no workstation limit is set. The unit type is
     * PHYSICAL_SERVERS in every case.
     */
    private LicensingJobStatus.LIMIT_STATE determineLimitViolationState(CheckLimitedItemUsageRequest request, List<LicensedUnitIdentifier> vmsSourceItems, List<LicensedUnitIdentifier> hostsSourceItems) {
        Integer vmLimit = request.getPhysicalServerLimit();
        Integer hostLimit = request.getPhysicalWorkstationLimit();
        boolean isJobVmLimits = vmLimit == null || licensedUnitsManagementService.isJobInPhysicalServerLimits(vmLimit, request.getJob(), vmsSourceItems);
        boolean isJobHostLimits = hostLimit == null || licensedUnitsManagementService.isJobInPhysicalWorkstationLimits(hostLimit, request.getJob(), hostsSourceItems);
        boolean isJobLimits = isJobVmLimits && isJobHostLimits;
        Integer limit = !isJobVmLimits ? vmLimit: hostLimit;
        return determineVmLimitViolationState(request, AllocationInfo.UNIT_TYPE.PHYSICAL_SERVERS, limit, isJobLimits);
    }

    @Override
    public void addJobState(Job job) throws Exception {
        // The identifiers come from the inherited getJobObjectSourceInfo, not from the server and
        // workstation scans in this class.
        JobObjectSourceInfoResponse jobObjectSourceInfoResponse = getJobObjectSourceInfo(job);
        List<LicensedUnitIdentifier> jobPhysicalServerSources = jobObjectSourceInfoResponse.getSourceItems();
        AddJobStateRequest addJobStateRequest = new AddJobStateRequest(job.getId(), job.getHvType(), jobPhysicalServerSources);
        licensedUnitsManagementService.addJobState(addJobStateRequest);
    }

    @Override
    public LicensingConstants.PROPERTY getSpecificProperty(LicensingConstants.PROPERTY_CLASS propertyClass) {
        LicensingConstants.PROPERTY property;
        // Only these two classes have physical counterparts; any other class throws
        // FeatureNotSupportedException rather than returning null.
        switch (propertyClass) {
            case JOB_CAN_CREATE_FOR_HYPERVISOR:
                property = LicensingConstants.PROPERTY.JOB_CAN_CREATE_PHYSICAL;
                break;
            case INVENTORY_CAN_CREATE_FOR_HYPERVISOR:
                property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_PHYSICAL;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported class: " + propertyClass);
        }
        return property;

    }

    /**
     * Servers and workstations both report PHYSICAL_SERVERS as their allocation unit type.
     */
    @Override
    public AllocationInfo.UNIT_TYPE getAllocationUnitType() {
        return AllocationInfo.UNIT_TYPE.PHYSICAL_SERVERS;
    }

    /**
     * Collects the licensed unit identifiers of each job object whose inventory entry is a
     * physical server. Objects with no inventory entry, workstations, and machines with a null or
     * empty identifier list are skipped; nothing is de-duplicated, so two objects pointing at the
     * same machine add its identifiers twice. The list is filled inside the lambda, which is why
     * it is a final local created beforehand.
     */
    private JobObjectSourceInfoResponse getPhysicalServerJobObjectSourceInfo(final Job outerJob) throws Exception {
        final List<LicensedUnitIdentifier> licensedUnitIdentifiers = new ArrayList<>();
        
        // get the objects and the job source info
        gr.read(() -> {
            // Objects are read from the reattached job rather than from outerJob.
            Job job = (Job) gr.reattach(outerJob);
            for (JobObject jo : job.getObjects()) {
                String sourceVid = jo.getSourceVid();
                // The cast expects each source vid to resolve to a PhysicalMachine or to null; any
                // other inventory type throws ClassCastException, which checkLimitedItemUsage
                // wraps.
                PhysicalMachine physicalMachine = (PhysicalMachine) InventoryUtils.get(gr, sourceVid);
                if (physicalMachine != null && physicalMachine.isPhysicalServer()) {
                    if (CollectionUtils.isNotNullAndNotEmpty(physicalMachine.getLicensedUnitIdentifiers())) {
                        licensedUnitIdentifiers.addAll(physicalMachine.getLicensedUnitIdentifiers());
                    }
                }
            }
        });
        JobObjectSourceInfoResponse jobObjectSourceInfoResponse = new JobObjectSourceInfoResponse(licensedUnitIdentifiers, Collections.emptyList(), Collections.emptyList());
        return jobObjectSourceInfoResponse;
    }
    
    /**
     * Same scan as for servers but keeps machines flagged as physical workstations; a machine
     * flagged as both would appear in both lists.
     */
    private JobObjectSourceInfoResponse getPhysicalWorkstationJobObjectSourceInfo(final Job outerJob) throws Exception {
        final List<LicensedUnitIdentifier> licensedUnitIdentifiers = new ArrayList<>();
        
        // get the objects and the job source info
        gr.read(() -> {
            Job job = (Job) gr.reattach(outerJob);
            for (JobObject jo : job.getObjects()) {
                String sourceVid = jo.getSourceVid();
                PhysicalMachine physicalMachine = (PhysicalMachine) InventoryUtils.get(gr, sourceVid);
                if (physicalMachine != null && physicalMachine.isPhysicalWorkstation()) {
                    if (CollectionUtils.isNotNullAndNotEmpty(physicalMachine.getLicensedUnitIdentifiers())) {
                        licensedUnitIdentifiers.addAll(physicalMachine.getLicensedUnitIdentifiers());
                    }
                }
            }
        });
        JobObjectSourceInfoResponse jobObjectSourceInfoResponse = new JobObjectSourceInfoResponse(licensedUnitIdentifiers, Collections.emptyList(), Collections.emptyList());
        return jobObjectSourceInfoResponse;
    }
}
