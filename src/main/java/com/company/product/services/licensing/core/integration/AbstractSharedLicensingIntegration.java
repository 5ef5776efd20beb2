/*
 * Works out a job's licensing limit states for sockets, protected VMs and VMs or workloads, and
 * collects the hosts and licensed units the job's source VMs use. checkLimitedItemUsage first
 * gathers the job's sources through getJobObjectSourceInfo. It then runs the socket check, then
 * the protected VM check, and runs the VM or workload check only when neither of those is
 * violated. Each check moves a state from NORMAL to VIOLATED, then after a 30-day grace period to
 * VIOLATED_DISABLED, or back to NORMAL, and raises or dismisses alarms through the alerter. The
 * class keeps no mutable state of its own: the previous states and violation dates come in on the
 * request, and the new states go out on the response.
 */
package com.company.product.services.licensing.core.integration;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.call.JobObjectSourceInfoResponse;
import com.company.product.services.job.management.core.dao.JobDao;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobHostInfo;
import com.company.product.services.licensing.allocation.LicensedUnitsManagementService;
import com.company.product.services.licensing.allocation.call.AddJobStateRequest;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.allocation.model.UsedHostInfo;
import com.company.product.services.licensing.core.integration.call.CheckLimitedItemUsageRequest;
import com.company.product.services.licensing.core.integration.call.CheckLimitedItemUsageResponse;
import com.company.product.services.licensing.events.JobLimitProtectedVmViolationHardAlarm;
import com.company.product.services.licensing.events.JobLimitViolationHardAlarm;
import com.company.product.services.licensing.events.JobLimitViolationSoftAlarm;
import com.company.product.services.licensing.events.JobLimitVmProtectedViolationSoftAlarm;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus;
import com.company.product.services.licensing.utils.LicensingUtils;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * A LicensingIntegration implementation with a few helper methods for the various limits.
 * A hypervisor specific implementation is intended to be extended from this one.
 */
public abstract class AbstractSharedLicensingIntegration implements LicensingIntegration {

    @Autowired protected BrandingResolver brandingResolver;
    @Autowired protected LicensedUnitsManagementService licensedUnitsManagementService;
    /**
     * Serves both as the read wrapper (gr.read) and as the resolver handed to InventoryUtils.get
     * inside those reads.
     */
    @Autowired protected GenericResolver gr;
    @Autowired protected JobDao jobDao;

    /**
     * Raises and dismisses the per-job soft and hard alarms, and logs an info message whenever a
     * state is reset to NORMAL.
     */
    @Autowired
    @Qualifier("AlerterLicensing")
    protected Alerter alerter;

    /**
     * The VM state starts as the value stored on the request and is re-evaluated only when the
     * combined socket and protected VM state is NORMAL; otherwise the stored VM state is returned
     * unchanged.
     */
    @Override
    public CheckLimitedItemUsageResponse checkLimitedItemUsage(CheckLimitedItemUsageRequest request) throws LicensingIntegrationException  {

        try{

            Job job = request.getJob();
            LicensingJobStatus.LIMIT_STATE vmState = request.getVmState();

            JobObjectSourceInfoResponse jobSources = getJobObjectSourceInfo(job);
            Collection<JobHostInfo> jobHostSources = jobSources.getSourceHosts();
            List<LicensedUnitIdentifier> jobVmSources = jobSources.getSourceItems();

            LicensingJobStatus.LIMIT_STATE socketState = determineSocketLimitViolationState(request, jobHostSources);
            LicensingJobStatus.LIMIT_STATE derivedSocketState = socketState;

            // Evaluated on every call, whether or not the request is in VM limit mode, so
            // protected VM alarms can fire alongside socket alarms.
            final LicensingJobStatus.LIMIT_STATE protectedVmState = determineProtectedVmLimitViolationState(request, jobVmSources);

            //Take the worst state of the socket and protected state
            if(derivedSocketState != null && protectedVmState != null && derivedSocketState.ordinal()<protectedVmState.ordinal()){
                // Uses declaration order of LIMIT_STATE as severity; e.g. socket NORMAL with
                // protected VM VIOLATED yields VIOLATED here, which skips the VM check below.
                derivedSocketState = protectedVmState;
            }

            // derivedSocketState only gates this branch; the response still carries the raw
            // socketState.
            if (derivedSocketState == LicensingJobStatus.LIMIT_STATE.NORMAL) {
                if(request.isWorkloadLicense()){
                    vmState = determineWorkloadLimitViolationState(request, jobVmSources) ;
                } else {
                    Integer maxCount = request.getVmLimit();
                    // Short-circuits to true outside VM limit mode or with no limit, so the
                    // service is not called; determineVmLimitViolationState then sees no breach
                    // and resets any earlier VM violation.
                    boolean isJobLimits = !request.isVmLimitMode() || maxCount==null || licensedUnitsManagementService.isJobInVmLimits(maxCount,request.getJob(),jobVmSources);
                    vmState = determineVmLimitViolationState(request, AllocationInfo.UNIT_TYPE.VM, maxCount, isJobLimits);
                }
            }

            // Only the host and VM source lists are filled; the six other collections are always
            // empty.
            return new CheckLimitedItemUsageResponse(jobHostSources, jobVmSources,
                    Collections.<LicensedUnitIdentifier>emptyList(), Collections.<LicensedUnitIdentifier>emptyList(), Collections.<String>emptyList(), Collections.<LicensedUnitIdentifier>emptyList(), Collections.<LicensedUnitIdentifier>emptyList(), Collections.<LicensedUnitIdentifier>emptyList(),
                    socketState, vmState, protectedVmState);
        }catch (Throwable t){
            // Any Throwable, Errors included, reaches the caller wrapped in
            // LicensingIntegrationException.
            throw new LicensingIntegrationException(t);
        }
    }

    /**
     * Moves the socket limit state between NORMAL, VIOLATED (30 day grace period) and VIOLATED_DISABLED,
     * raising or dismissing the related alarms.
     */
    protected LicensingJobStatus.LIMIT_STATE determineSocketLimitViolationState(CheckLimitedItemUsageRequest request, Collection<JobHostInfo> jobHostSources) {
        Job job = request.getJob();
        Integer globalSocketLimit = request.getGlobalSocketLimit();
        LicensingJobStatus.LIMIT_STATE socketState = request.getSocketState();

        Integer tenantSocketLimit = request.getSocketLimit();
        // Sockets are enforced only outside VM limit mode and only when a tenant or global socket
        // limit exists; otherwise socketLimitReached is false and any violated state resets.
        boolean enforceSocketDiscipline = !request.isVmLimitMode() &&
                (tenantSocketLimit != null || globalSocketLimit != null);

        // The && keeps the service from being called when nothing is enforced.
        boolean isSocketInLimit = enforceSocketDiscipline && licensedUnitsManagementService.isJobInSocketLimits(
                tenantSocketLimit,
                globalSocketLimit,
                job,
                LicensingUtils.wrapHostList(jobHostSources));
        boolean socketLimitReached = enforceSocketDiscipline && !isSocketInLimit;

        boolean resetSocketState = false;

        // Switching on an enum throws NullPointerException when the request carries a null socket
        // state.
        switch (socketState) {
            case NORMAL:
                // The soft alarm carries a deadline of now plus 30 days, matching the grace period
                // checked in the VIOLATED case.
                if (socketLimitReached) {
                    socketState = LicensingJobStatus.LIMIT_STATE.VIOLATED;
                    alerter.alarmError(EventConstants.SOURCE.LICENSING,
                            new JobLimitViolationSoftAlarm(job, request.getNow().plusDays(30),
                                                           AllocationInfo.UNIT_TYPE.SOCKET, brandingResolver.getProductSalesEmail()));
                }
                break;
            case VIOLATED:
                // Still over the limit: e.g. violation recorded on day 0 and checked on day 31
                // gives VIOLATED_DISABLED; checked on day 20 the state stays VIOLATED and no new
                // alarm is raised.
                if (socketLimitReached) {

                    // socket state transition
                    if (request.getSocketViolationDate().plusDays(30).isBeforeNow()) {
                      socketState = LicensingJobStatus.LIMIT_STATE.VIOLATED_DISABLED;
                      // The soft alarm is dismissed before the hard one is raised, so the job does
                      // not show both.
                      alerter.dismissAlarmsWithName(job, JobLimitViolationSoftAlarm.class);
                      alerter.alarmError(EventConstants.SOURCE.LICENSING,
                              new JobLimitViolationHardAlarm(AllocationInfo.UNIT_TYPE.SOCKET, job, brandingResolver.getProductSalesEmail()));
                    }
                }
                else {
                    // Dropping back under the limit during the grace period clears the violation.
                    resetSocketState = true;
                }
                break;
            case VIOLATED_DISABLED:
                if (!socketLimitReached) {
                    resetSocketState = true;
                }
                break;

        }

        // A reset from either violated state dismisses both the soft and hard socket alarms for
        // the job.
        if (resetSocketState) {
            alerter.l7info("services.licensing.job.socket.reset", job.getName());
            socketState = LicensingJobStatus.LIMIT_STATE.NORMAL;
            alerter.dismissAlarmsWithName(job, JobLimitViolationSoftAlarm.class, JobLimitViolationHardAlarm.class);
        }

        return socketState;
    }

    /**
     * Checks workloads with no units counted as currently used.
     */
    protected LicensingJobStatus.LIMIT_STATE determineWorkloadLimitViolationState(CheckLimitedItemUsageRequest request) {
        return determineWorkloadLimitViolationState(request, Collections.<LicensedUnitIdentifier>emptyList());
    }

    /**
     * Checks workloads with no physical workstations counted.
     */
    protected LicensingJobStatus.LIMIT_STATE determineWorkloadLimitViolationState(CheckLimitedItemUsageRequest request, List<LicensedUnitIdentifier> currentlyUsedWorkloads) {
        return determineWorkloadLimitViolationState(request, currentlyUsedWorkloads, Collections.<LicensedUnitIdentifier>emptyList());
    }

    protected LicensingJobStatus.LIMIT_STATE determineWorkloadLimitViolationState(CheckLimitedItemUsageRequest request, List<LicensedUnitIdentifier> currentlyUsedWorkloads, Collection<LicensedUnitIdentifier> currentlyUsedPhysicalWorkstations) {
        final Integer maxCount = request.getWorkloadsLimit();
        // A null workload limit skips the service call and counts as within limits.
        boolean isJobLimits = maxCount == null || licensedUnitsManagementService.isJobInWorkloadLimits(maxCount,request.getJob(),currentlyUsedWorkloads, currentlyUsedPhysicalWorkstations);
        // Reuses the VM state machine under unit type WORKLOAD, so it reads the request's VM state
        // and VM violation date.
        return determineVmLimitViolationState(request, AllocationInfo.UNIT_TYPE.WORKLOAD, maxCount, isJobLimits);
    }

    /**
     * Without a positive protected VM limit, a non-normal state is reset.
     */
    protected LicensingJobStatus.LIMIT_STATE determineProtectedVmLimitViolationState(CheckLimitedItemUsageRequest request,
            List<LicensedUnitIdentifier> jobVmSources) {

        Integer protectedVmLimit = request.getProtectedVmLimit();
        Job job = request.getJob();
        LicensingJobStatus.LIMIT_STATE protectedVmState = request.getProtectedVmState();

        boolean resetProtectedVmState = false;

        // Only a positive limit is enforced; e.g. a limit of 0 falls to the else branch, which
        // resets any non-NORMAL state.
        if (protectedVmLimit != null && protectedVmLimit > 0) {
            // The job's VM sources are checked against the protected VM limit through the same
            // service call the VM limit uses.
            boolean vmLimitReached = !licensedUnitsManagementService.isJobInVmLimits(protectedVmLimit, job, jobVmSources);
            switch (protectedVmState) {
                case NORMAL:
                    if (vmLimitReached) {
                        protectedVmState = LicensingJobStatus.LIMIT_STATE.VIOLATED;
                        // Uses its own soft and hard alarm classes, so socket and VM alarms are
                        // not touched here.
                        alerter.alarmError(EventConstants.SOURCE.LICENSING, new JobLimitVmProtectedViolationSoftAlarm(job, request.getNow().plusDays(30)));
                    }
                    break;
                case VIOLATED:
                    if (vmLimitReached) {
                        // Grace expiry is measured from the protected VM violation date stored on
                        // the request, separate from the socket and VM dates.
                        if (request.getProtectedVmViolationDate().plusDays(30).isBeforeNow()) {
                            protectedVmState = LicensingJobStatus.LIMIT_STATE.VIOLATED_DISABLED;
                            alerter.dismissAlarmsWithName(job, JobLimitVmProtectedViolationSoftAlarm.class);
                            alerter.alarmError(EventConstants.SOURCE.LICENSING, new JobLimitProtectedVmViolationHardAlarm(job));
                        }
                    }
                    else {
                        resetProtectedVmState = true;
                    }
                    break;
                case VIOLATED_DISABLED:
                    if (!vmLimitReached) {
                        resetProtectedVmState = true;
                    }
                    break;

            }
        }
        else if (protectedVmState != null && !LicensingJobStatus.LIMIT_STATE.NORMAL.equals(protectedVmState)) {
            // With no positive limit, a null state is returned as null and is not reset.
            resetProtectedVmState = true;
        }

        // Dismisses only the protected VM alarm classes.
        if (resetProtectedVmState) {
            alerter.l7info("services.licensing.job.protected.vm.reset", job.getName());
            protectedVmState = LicensingJobStatus.LIMIT_STATE.NORMAL;
            alerter.dismissAlarmsWithName(job, JobLimitVmProtectedViolationSoftAlarm.class, JobLimitProtectedVmViolationHardAlarm.class);
        }

        return protectedVmState;
    }

    /**
     * Shared by the VM and workload checks; unitType only changes the alarms raised, and maxCount
     * may be null.
     */
    protected LicensingJobStatus.LIMIT_STATE determineVmLimitViolationState(CheckLimitedItemUsageRequest request, AllocationInfo.UNIT_TYPE unitType, @N Integer maxCount, boolean isJobInLimits) {

        Job job = request.getJob();
        LicensingJobStatus.LIMIT_STATE vmState = request.getVmState();

        // Unlike the protected VM limit, 0 is enforced here: a limit of 0 means any used unit
        // breaches it, while a null or negative limit disables the check and isJobInLimits is
        // ignored.
        boolean enforceVmDiscipline = maxCount != null && maxCount >= 0;
        boolean isVmInLimit = enforceVmDiscipline && isJobInLimits;
        boolean vmLimitReached = enforceVmDiscipline && !isVmInLimit;

        boolean resetVmState = false;

        switch (vmState) {
            case NORMAL:
                if (vmLimitReached) {
                    vmState = LicensingJobStatus.LIMIT_STATE.VIOLATED;
                    alerter.alarmError(EventConstants.SOURCE.LICENSING,
                            new JobLimitViolationSoftAlarm(job, request.getNow().plusDays(30), unitType,
                                                           brandingResolver.getProductSalesEmail()));
                }
                break;
            case VIOLATED:
                if (vmLimitReached) {
                    // Grace expiry uses the request's VM violation date, also for workloads.
                    if (request.getVmViolationDate().plusDays(30).isBeforeNow()) {
                        vmState = LicensingJobStatus.LIMIT_STATE.VIOLATED_DISABLED;
                        alerter.dismissAlarmsWithName(job, JobLimitViolationSoftAlarm.class);
                        alerter.alarmError(EventConstants.SOURCE.LICENSING,
                                new JobLimitViolationHardAlarm(unitType, job, brandingResolver.getProductSalesEmail()));
                    }
                }
                else {
                    resetVmState = true;
                }
                break;
            case VIOLATED_DISABLED:
                if (!vmLimitReached) {
                    resetVmState = true;
                }
                break;

        }

        if (resetVmState) {
            // Dismisses the same two alarm classes the socket check raises and dismisses, whatever
            // the unit type.
            alerter.l7info("services.licensing.job.vm.reset", job.getName());
            vmState = LicensingJobStatus.LIMIT_STATE.NORMAL;
            alerter.dismissAlarmsWithName(job, JobLimitViolationSoftAlarm.class, JobLimitViolationHardAlarm.class);
        }

        return vmState;
    }

    /**
     * Everything is read inside one gr.read call; the maps are created outside the lambda, which
     * fills them in.
     */
    @Override
    public JobObjectSourceInfoResponse getJobObjectSourceInfo(final Job outerJob) throws Exception {
        final Map<Long, JobHostInfo> idToHostInfo = new HashMap<>();
        final Map<String, LicensedUnitIdentifier> vmMap = new HashMap<>();

        gr.read(() -> {
            // Only VM source vids are kept, and vids that no longer resolve to a VM are skipped.
            List<String> sourceVidList = jobDao.getSourceObjectVidsFromJobObjects(outerJob);

            for (String sourceVid : sourceVidList) {
                boolean isVm = InventoryTypeService.isVm(sourceVid);
                if (!isVm) continue;
                VirtualMachine sourceVm = (VirtualMachine) InventoryUtils.get(gr, sourceVid);
                if (sourceVm == null) continue;

                VirtualHost host = sourceVm.getHost();
                // Each host is recorded once, keyed by host id, from the first VM that references
                // it; VMs with no host still add their licensed units.
                if (host != null && !idToHostInfo.containsKey(host.getId())) {
                    idToHostInfo.put(host.getId(), new JobHostInfo(host.getLicensedUnitIdentifier(), host.getSocketCount(), host.getUpdated()));
                }

                // VMs without licensed unit identifiers add nothing to vmMap.
                if(CollectionUtils.isNotNullAndNotEmpty(sourceVm.getLicensedUnitIdentifiers())) {
                    addToMap(vmMap, sourceVm.getLicensedUnitIdentifiers());
                }
            }
        });

        // The used-hosts list is always empty; callers build it from the hosts with
        // LicensingUtils.wrapHostList.
        return new JobObjectSourceInfoResponse(new ArrayList<>(vmMap.values()), idToHostInfo.values(), Collections.<UsedHostInfo>emptyList());
    }

    @Override
    public void addJobState(Job job) throws Exception {
        // Collects the same sources as checkLimitedItemUsage and registers them, with the job's
        // id, hypervisor type and job type, with the licensing service.
        JobObjectSourceInfoResponse jobSources = getJobObjectSourceInfo(job);
        Collection<JobHostInfo> jobHostSources = jobSources.getSourceHosts();
        List<LicensedUnitIdentifier> jobVmSources = jobSources.getSourceItems();
        Collection<UsedHostInfo> usedHosts = LicensingUtils.wrapHostList(jobHostSources);
        AddJobStateRequest request = new AddJobStateRequest(job.getId(), usedHosts, jobVmSources, job.getHvType(), job.getType());
        licensedUnitsManagementService.addJobState(request);
    }

    /**
     * Merges units by identifier string: when two VMs both report identifier X, the first instance
     * stays in the map and receives the second one's protected vids, so that stored object is
     * modified.
     */
    protected void addToMap(Map<String, LicensedUnitIdentifier> licensedUnitIdentifierMap, Set<LicensedUnitIdentifier> licensedUnitIdentifiers) {
        for(LicensedUnitIdentifier lui : licensedUnitIdentifiers) {
            if(licensedUnitIdentifierMap.containsKey(lui.getIdentifier())) {
                licensedUnitIdentifierMap.get(lui.getIdentifier()).addProtectedVids(lui.getProtectedVids());
            } else {
                licensedUnitIdentifierMap.put(lui.getIdentifier(), lui);
            }
        }
    }

    /**
     * Builds a comma-joined description from the protected vids. A vid that no longer resolves
     * shows the localized common.na text, and a discovery-aware item shows as "discovery name >
     * item name". If there are no protected vids, the existing description is left as it is.
     */
    @Override
    public void updateDescription(final LicensedUnitIdentifier licensedUnitIdentifier) {
        final List<String> protectedVidDescriptions = new ArrayList<>();
        try {
            gr.read(() -> {
                for(String vid : licensedUnitIdentifier.getProtectedVids()) {
                    Identifiable sourceItem = InventoryUtils.get(gr, vid);
                    String protectedVidDescription;

                    if(sourceItem == null) {
                        protectedVidDescription = Lang.get("common.na");
                    } else {
                        protectedVidDescription = sourceItem.getName();
                        if(sourceItem instanceof DiscoveryItemAware) {
                            String discoveryItemName = ((DiscoveryItemAware)sourceItem).getDiscoveryItem().getName();
                            protectedVidDescription = discoveryItemName + " > " + protectedVidDescription;
                        }
                    }

                    protectedVidDescriptions.add(protectedVidDescription);
                }
                if(!protectedVidDescriptions.isEmpty()) {
                    licensedUnitIdentifier.setDescription(StringUtils.join(protectedVidDescriptions, ", "));
                }
            });
        } catch (Exception e) {
            // Failures are logged through the alerter and not rethrown, so the description may
            // stay unchanged.
            alerter.error(e);
        }
    }

}
