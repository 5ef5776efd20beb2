/*
 * Supplies the VMware side of shared licensing. It maps generic property classes to VMware
 * properties, collects the VMs and ESX hosts used by monitoring, alerts and reports, and decides
 * per job whether socket, protected-VM, VM or workload limits are exceeded. Inventory is read
 * inside gr.read, reduced to licensed unit identifiers and de-duplicated host records, and handed
 * to the inherited licensedUnitsManagementService. Socket and protected-VM checks run first, and
 * the VM or workload check runs only when their combined state is NORMAL. Failures in the public
 * entry points are wrapped in LicensingIntegrationException.
 */
package com.company.product.hypervisors.vmware.licensing;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.monitoring.alert.core.VmwareAlertTemplateServiceIntegration;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMonitoringServiceIntegration;
import com.company.product.hypervisors.vmware.monitoring.report.core.VmwareMonitoringReportServiceIntegration;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.call.JobObjectSourceInfoResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobHostInfo;
import com.company.product.services.licensing.allocation.call.AddMonitoringStateRequest;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.allocation.model.AllocationInfo.UNIT_TYPE;
import com.company.product.services.licensing.allocation.model.UsedHostInfo;
import com.company.product.services.licensing.core.integration.AbstractSharedLicensingIntegration;
import com.company.product.services.licensing.core.integration.LicensingIntegrationException;
import com.company.product.services.licensing.core.integration.call.CheckLimitedItemUsageRequest;
import com.company.product.services.licensing.core.integration.call.CheckLimitedItemUsageResponse;
import com.company.product.services.licensing.events.JobLimitProtectedVmViolationHardAlarm;
import com.company.product.services.licensing.events.JobLimitViolationHardAlarm;
import com.company.product.services.licensing.events.JobLimitViolationSoftAlarm;
import com.company.product.services.licensing.events.JobLimitVmProtectedViolationSoftAlarm;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus.LIMIT_STATE;
import com.company.product.services.licensing.utils.LicensingUtils;
import com.company.product.services.monitoring.metric.core.call.CheckLimitedMonitoringItemUsageRequest;
import com.company.product.services.monitoring.metric.core.call.CheckLimitedMonitoringItemUsageResponse;
import com.company.product.services.monitoring.metric.core.call.MonitoringObjectSourceInfoResponse;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean with four field-injected collaborators; licensedUnitsManagementService, gr, alerter
 * and brandingResolver used below are not declared here and come from the base class.
 */
@Component
public class VmwareLicensingIntegration extends AbstractSharedLicensingIntegration {

    /**
     * Gives the current tenant's id, which addMonitoringState puts into the monitoring state
     * request.
     */
    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    /**
     * Supplies the VIDs licensed through monitoring, and all monitored object VIDs when a usage
     * check request names none.
     */
    @Autowired
    private VmwareMonitoringServiceIntegration vmwareMonitoringServiceIntegration;

    /**
     * Adds the VIDs referenced by alert templates to the monitoring set in
     * getMonitoringSourceInfo.
     */
    @Autowired
    private VmwareAlertTemplateServiceIntegration vmwareAlertTemplateServiceIntegration;

    /**
     * Adds the VIDs referenced by monitoring reports to the monitoring set in
     * getMonitoringSourceInfo.
     */
    @Autowired
    private VmwareMonitoringReportServiceIntegration vmwareMonitoringReportServiceIntegration;

    /**
     * Maps only the two hypervisor-generic classes to their VMware properties; any other class is
     * rejected with FeatureNotSupportedException.
     */
    @Override
    public LicensingConstants.PROPERTY getSpecificProperty(LicensingConstants.PROPERTY_CLASS propertyClass) {
        LicensingConstants.PROPERTY property;
        switch (propertyClass) {
            case JOB_CAN_CREATE_FOR_HYPERVISOR:
                property = LicensingConstants.PROPERTY.JOB_CAN_CREATE_VMWARE;
                break;
            case INVENTORY_CAN_CREATE_FOR_HYPERVISOR:
                property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_VMWARE;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported class: " + propertyClass);
        }

        return property;
    }

    /**
     * VMware allocations are counted per VM rather than per socket or workload.
     */
    @Override
    public AllocationInfo.UNIT_TYPE getAllocationUnitType() {
        return AllocationInfo.UNIT_TYPE.VM;
    }

    /**
     * Records the tenant's current monitoring usage as VM identifiers plus used hosts, tagged with
     * the VMWARE hypervisor type.
     */
    @Override
    public void addMonitoringState() throws LicensingIntegrationException {
        try {
            Long tenantId = multitenancyInfoService.getTenantInfo().getTenantId();
            MonitoringObjectSourceInfoResponse response = getMonitoringSourceInfo();
            AddMonitoringStateRequest request = new AddMonitoringStateRequest(tenantId, response.getSourceVmItems(),
                    CommonConstants.HvType.VMWARE, response.getUsedHosts());
            licensedUnitsManagementService.addMonitoringState(request);
        } catch (Throwable t) {
            // Catching Throwable means even errors from the inventory read or the tenant lookup
            // reach callers only as LicensingIntegrationException.
            throw new LicensingIntegrationException(t);
        }
    }

    /**
     * Builds the set of VMs and hosts used by monitoring, alerts and reports; unlike
     * getMonitoringVmInfo, an ESX host VID is counted directly even when no monitored VM runs on
     * it.
     */
    private MonitoringObjectSourceInfoResponse getMonitoringSourceInfo() throws Exception {
        List<LicensedUnitIdentifier> vmList = new ArrayList<>();
        List<UsedHostInfo> idToHostInfo = new ArrayList<>();
        // All inventory lookups happen inside this gr.read block; vmList and idToHostInfo are
        // filled from the lambda, so they must be effectively final lists.
        gr.read(() -> {
            List<String> monitoredSourceVids = vmwareMonitoringServiceIntegration.getLicensedItemVids();
            List<String> alertSourceVids = vmwareAlertTemplateServiceIntegration.getLicensedItemVids();
            List<String> reportSourceVids = vmwareMonitoringReportServiceIntegration.getLicensedItemVids();
            // Alert and report VIDs are appended to the monitoring list only when absent, so a VID
            // used by all three sources is processed once. The contains check makes this quadratic
            // in the number of VIDs.
            for (String vid : alertSourceVids) {
                if (!monitoredSourceVids.contains(vid)) {
                    monitoredSourceVids.add(vid);
                }
            }
            for (String vid : reportSourceVids) {
                if (!monitoredSourceVids.contains(vid)) {
                    monitoredSourceVids.add(vid);
                }
            }
            for (String vid : monitoredSourceVids) {
                // Non-VM VIDs are decoded into a type and id; only the VMWARE_ESX type is turned
                // into a host entry, and every other non-VM type is ignored.
                if (!InventoryTypeService.isVm(vid)) {
                    Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
                    if (VmwareConstants.TYPE.VMWARE_ESX.equals(pair.getOne())) {
                        VirtualHost host = InventoryUtils.get(gr, vid);
                        if (host != null) {
                            // Hosts are de-duplicated by the inner identifier value, so two VMs on
                            // the same host, or a host listed both directly and through a VM, give
                            // one UsedHostInfo with its socket count.
                            boolean existed = idToHostInfo.stream()
                                    .filter(i -> i.getIdentifier().getIdentifier().equals(host.getLicensedUnitIdentifier().getIdentifier())).findFirst().isPresent();
                            if (!existed) {
                                idToHostInfo.add(new UsedHostInfo(host.getLicensedUnitIdentifier(), host.getSocketCount(),
                                        host.getUpdated()));
                            }
                        }
                    }
                    // Skips the VM handling below, which would otherwise try to load a host VID as
                    // a VirtualMachine.
                    continue;
                }
                VirtualMachine vm = InventoryUtils.get(gr, vid);
                if (vm == null) continue;
                // A VM may carry several licensed unit identifiers; all are added, and this list
                // is not de-duplicated.
                vmList.addAll(vm.getLicensedUnitIdentifiers());
                VirtualHost host = vm.getHost();
                if (host != null) {
                    boolean existed = idToHostInfo.stream()
                            .filter(i -> i.getIdentifier().getIdentifier().equals(host.getLicensedUnitIdentifier().getIdentifier())).findFirst().isPresent();
                    if (!existed) {
                        idToHostInfo.add(new UsedHostInfo(host.getLicensedUnitIdentifier(), host.getSocketCount(), host.getUpdated()));
                    }
                }
            }
        });
        return new MonitoringObjectSourceInfoResponse(vmList, idToHostInfo);
    }

    /**
     * Answers whether the tenant's monitoring usage fits its license, reporting overflow as
     * workloads or as sockets depending on the license kind.
     */
    @Override
    public CheckLimitedMonitoringItemUsageResponse checkValidLimitedMonitoringItemUsages(CheckLimitedMonitoringItemUsageRequest request) throws LicensingIntegrationException {
        try {
            // A request without VIDs falls back to every object currently monitored.
            List<String> vmVids = request.getVmVids() != null ? request.getVmVids() : vmwareMonitoringServiceIntegration.getMonitoredObjectVids();
            CheckLimitedMonitoringItemUsageResponse checkResponse = new CheckLimitedMonitoringItemUsageResponse();
            MonitoringObjectSourceInfoResponse response = getMonitoringVmInfo(vmVids);
            List<LicensedUnitIdentifier> monitoringVmSources = response.getSourceVmItems();
            Collection<UsedHostInfo> usedHostInfos = response.getUsedHosts();
            // Workload licenses count monitored VMs against the workload limit; other licenses are
            // checked only against sockets.
            if (request.isWorkloadLicense()) {
                int usedItemByOnlyMonitoring = licensedUnitsManagementService.getTotalWorkloadUsedOnlyMonitoring(monitoringVmSources);
                // When no workload is used solely by monitoring, monitoring adds nothing to the
                // usage, so the result is within limits with zero overflow.
                if (usedItemByOnlyMonitoring == 0) {
                    checkResponse.setLimits(true).setTotalWorkLoadExceed(0);
                } else {
                    Integer maxCount = request.getWorkloadsLimit();
                    int totalExceedItem = 0;
                    // Overflow = workloads used by everything except monitoring + monitored VM
                    // identifiers − limit; for example 7 + 5 − 10 gives 2, which marks the usage
                    // as over the limit. A null limit means unlimited and keeps the overflow at 0.
                    if (maxCount != null) {
                        totalExceedItem = licensedUnitsManagementService.getTotalWorkloadUsedExceptMonitoring(monitoringVmSources)
                                + monitoringVmSources.size() - maxCount;
                    }
                    boolean isLimits = maxCount == null || totalExceedItem <= 0;
                    checkResponse.setLimits(isLimits).setTotalWorkLoadExceed(!isLimits ? totalExceedItem : 0);
                }
            } else {
                // Sockets are enforced only outside VM-limit mode and with a socket limit;
                // otherwise the overflow is 0, which always reads as within limits.
                boolean enforceSocketDiscipline = !request.isVmLimitMode() && request.getSocketLimit() != null;
                Integer totalExceedItem = enforceSocketDiscipline ? licensedUnitsManagementService.getTotalExceedMonitoringInSocketLimits(request.getSocketLimit(), usedHostInfos)
                        : 0;
                checkResponse.setLimits(totalExceedItem <= 0).setTotalSocketExceed(totalExceedItem);
            }
            return checkResponse;
        } catch (Throwable t) {
            throw new LicensingIntegrationException(t);
        }
    }

    /**
     * Collects VMs and their hosts for the given VIDs only; non-VM VIDs and VIDs with no inventory
     * object are skipped.
     */
    private MonitoringObjectSourceInfoResponse getMonitoringVmInfo(List<String> vids) throws LicensingIntegrationException {
        List<LicensedUnitIdentifier> vmList = new ArrayList<>();
        List<UsedHostInfo> idToHostInfo = new ArrayList<>();
        try {
            gr.read(() -> {
                for (String vid : vids) {
                    if (!InventoryTypeService.isVm(vid)) continue;
                    VirtualMachine vm = InventoryUtils.get(gr, vid);
                    if (vm == null) continue;
                    vmList.addAll(vm.getLicensedUnitIdentifiers());
                    VirtualHost host = vm.getHost();
                    if (host != null) {
                        boolean isExist = false;
                        // This check compares whole identifier objects with equals, while
                        // getMonitoringSourceInfo compares their inner identifier values.
                        for (UsedHostInfo info : idToHostInfo) {
                            if (info.getIdentifier().equals(host.getLicensedUnitIdentifier())) {
                                isExist = true;
                            }
                        }
                        if (!isExist) {
                            idToHostInfo.add(new UsedHostInfo(host.getLicensedUnitIdentifier(), host.getSocketCount(), host.getUpdated()));
                        }
                    }
                }
            });
        } catch (Throwable t) {
            throw new LicensingIntegrationException(t);
        }
        return new MonitoringObjectSourceInfoResponse(vmList, idToHostInfo);
    }

    /**
     * Decides the socket, VM and protected-VM limit states for one job, raising or dismissing
     * alarms as a side effect of the socket and protected-VM checks.
     */
    @Override
    public CheckLimitedItemUsageResponse checkLimitedItemUsage(CheckLimitedItemUsageRequest request) throws LicensingIntegrationException {
        try {
            Job job = request.getJob();
            LIMIT_STATE vmState = request.getVmState();
            JobObjectSourceInfoResponse jobSources = getJobObjectSourceInfo(job);
            Collection<JobHostInfo> jobHostSources = jobSources.getSourceHosts();
            List<LicensedUnitIdentifier> jobVmSources = jobSources.getSourceItems();
            // socketState is kept for the response; derivedSocketState is a copy that may be
            // raised to the protected-VM state and only decides whether the VM check runs.
            LIMIT_STATE socketState = determineSocketLimitViolationState(request, jobHostSources), derivedSocketState = socketState;
            LIMIT_STATE protectedVmState = determineProtectedVmLimitViolationState(request, jobVmSources);
            // Takes whichever state has the higher enum ordinal; if either state is null, the
            // socket state alone decides.
            if (derivedSocketState != null && protectedVmState != null) {
                if (derivedSocketState.ordinal() < protectedVmState.ordinal()) {
                    derivedSocketState = protectedVmState;
                }
            }
            // While a socket or protected-VM violation is active, vmState keeps the value from the
            // request and no VM or workload alarm logic runs.
            if (derivedSocketState == LIMIT_STATE.NORMAL) {
                if (request.isWorkloadLicense()) {
                    vmState = determineWorkloadLimitViolationState(request, jobVmSources);
                } else {
                    Integer maxCount = request.getVmLimit();
                    // Real-time replication jobs use their own VM limit and their own unit type.
                    if (job.getType() == Job.TYPE.REAL_TIME_REPLICATION) {
                        maxCount = request.getVmLimitForRtr();
                    }
                    // The job counts as within limits outside VM-limit mode or with no limit; only
                    // otherwise is the management service asked, so it is never called with a null
                    // limit.
                    boolean isJobLimits = job.getType() == Job.TYPE.REAL_TIME_REPLICATION ? !request.isVmLimitMode() || maxCount == null || licensedUnitsManagementService.isJobInVmLimitsForRtr(maxCount,
                            request.getJob(), jobVmSources) : !request.isVmLimitMode() || maxCount == null
                            || licensedUnitsManagementService.isJobInVmLimits(maxCount, request.getJob(), jobVmSources);
                    vmState = determineVmLimitViolationState(request, job.getType() == Job.TYPE.REAL_TIME_REPLICATION ? UNIT_TYPE.VM_FOR_RTR : UNIT_TYPE.VM, maxCount, isJobLimits);
                }
            }
            // The six empty lists fill response slots that this integration does not populate; the
            // hosts and VM identifiers found for the job are passed through.
            return new CheckLimitedItemUsageResponse(jobHostSources, jobVmSources, Collections.emptyList(),
                    Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(),
                    Collections.emptyList(), socketState, vmState, protectedVmState);
        } catch (Throwable t) {
            throw new LicensingIntegrationException(t);
        }
    }

    /**
     * Runs the socket state machine for a job. The request must carry a non-null socket state,
     * because switching on a null enum throws NullPointerException.
     */
    @Override
    protected LIMIT_STATE determineSocketLimitViolationState(CheckLimitedItemUsageRequest request, Collection<JobHostInfo> jobHostSources) {
        Job job = request.getJob();
        Integer globalSocketLimit = request.getGlobalSocketLimit();
        LIMIT_STATE socketState = request.getSocketState();
        Integer tenantSocketLimit = request.getSocketLimit();

        // Real-time replication jobs swap both the global and the tenant socket limits for their
        // replication-specific values.
        if (job.getType() == Job.TYPE.REAL_TIME_REPLICATION) {
            globalSocketLimit = request.getGlobalSocketLimitForRtr();
            tenantSocketLimit = request.getSocketLimitForRtr();
        }
        // The service is asked even when sockets are not enforced, but its answer then has no
        // effect.
        boolean isJobInSocketLimits = job.getType() == Job.TYPE.REAL_TIME_REPLICATION ? licensedUnitsManagementService.isJobInSocketLimitsForRtr(tenantSocketLimit, globalSocketLimit,
                job, LicensingUtils.wrapHostList(jobHostSources)) : licensedUnitsManagementService.isJobInSocketLimits(tenantSocketLimit, globalSocketLimit, job,
                LicensingUtils.wrapHostList(jobHostSources));

        // Sockets are enforced only outside VM-limit mode and when at least one of the two limits
        // is set.
        boolean enforceSocketDiscipline = !request.isVmLimitMode() && (tenantSocketLimit != null || globalSocketLimit != null);
        // A limit counts as reached only while enforced, so switching to VM-limit mode or removing
        // both limits resets a VIOLATED or VIOLATED_DISABLED state.
        boolean isSocketInLimit = enforceSocketDiscipline && isJobInSocketLimits, socketLimitReached = enforceSocketDiscipline && !isSocketInLimit;
        boolean resetSocketState = false;

        switch (socketState) {
            case NORMAL:
                if (socketLimitReached) {
                    // The first violation starts a grace period; the soft alarm carries a deadline
                    // 30 days from the request's current time.
                    socketState = LIMIT_STATE.VIOLATED;
                    alerter.alarmError(EventConstants.SOURCE.LICENSING,
                            new JobLimitViolationSoftAlarm(
                                    job,
                                    request.getNow().plusDays(30),
                                    job.getType() == Job.TYPE.REAL_TIME_REPLICATION ? UNIT_TYPE.SOCKET_FOR_RTR : UNIT_TYPE.SOCKET,
                                    brandingResolver.getProductSalesEmail()));
                }
                break;
            case VIOLATED:
                if (socketLimitReached) {
                    // With violation date D, a check after D plus 30 days disables the job and
                    // replaces the soft alarm with a hard alarm; a check before that keeps
                    // VIOLATED and raises no new alarm.
                    if (request.getSocketViolationDate().plusDays(30).isBeforeNow()) {
                        socketState = LIMIT_STATE.VIOLATED_DISABLED;
                        alerter.dismissAlarmsWithName(job, JobLimitViolationSoftAlarm.class);
                        alerter.alarmError(EventConstants.SOURCE.LICENSING,
                                new JobLimitViolationHardAlarm(
                                        job.getType() == Job.TYPE.REAL_TIME_REPLICATION ? UNIT_TYPE.SOCKET_FOR_RTR : UNIT_TYPE.SOCKET,
                                        job, brandingResolver.getProductSalesEmail()));
                    }
                } else {
                    // Dropping back within limits during the grace period clears the violation.
                    resetSocketState = true;
                }
                break;
            // Once disabled, the state stays until the job is within limits again.
            case VIOLATED_DISABLED:
                if (socketLimitReached) {
                    // do nothing here - just keep VIOLATED_DISABLED status
                } else {
                    resetSocketState = true;
                }
                break;
            default:
                break;
        }

        // Every reset logs an info message and dismisses both the soft and the hard socket alarms,
        // so no stale alarm survives a return to NORMAL.
        if (resetSocketState) {
            alerter.l7info("services.licensing.job.socket.reset", job.getName());
            socketState = LIMIT_STATE.NORMAL;
            alerter.dismissAlarmsWithName(job, JobLimitViolationSoftAlarm.class, JobLimitViolationHardAlarm.class);
        }
        return socketState;
    }


    /**
     * Same state machine as the socket check, but against the protected-VM limit, and with a reset
     * path when no positive limit is set.
     */
    @Override
    protected LIMIT_STATE determineProtectedVmLimitViolationState(CheckLimitedItemUsageRequest request, List<LicensedUnitIdentifier> jobVmSources) {
        Integer protectedVmLimit = request.getProtectedVmLimit();
        Job job = request.getJob();

        // Real-time replication jobs use the replication-specific protected-VM limit.
        if (job.getType() == Job.TYPE.REAL_TIME_REPLICATION) {
            protectedVmLimit = request.getProtectedVmLimitForRtr();
        }
        LIMIT_STATE protectedVmState = request.getProtectedVmState();
        boolean resetProtectedVmState = false;

        // A null or non-positive limit disables the check. With a positive limit the request's
        // protected-VM state must be non-null, since it is switched on. With no limit, a null
        // state is returned unchanged.
        if ((protectedVmLimit != null) && (protectedVmLimit > 0)) {
            // A limit is reached when the job no longer fits the protected-VM limit, checked with
            // the replication variant for real-time replication jobs.
            boolean vmLimitReached = job.getType() == Job.TYPE.REAL_TIME_REPLICATION ? !licensedUnitsManagementService.isJobInVmLimitsForRtr(protectedVmLimit, job,
                    jobVmSources) : !licensedUnitsManagementService.isJobInVmLimits(protectedVmLimit, job, jobVmSources);
            switch (protectedVmState) {
                case NORMAL:
                    if (vmLimitReached) {
                        protectedVmState = LIMIT_STATE.VIOLATED;
                        alerter.alarmError(EventConstants.SOURCE.LICENSING,
                                new JobLimitVmProtectedViolationSoftAlarm(
                                        job,
                                        request.getNow().plusDays(30)));
                    }
                    break;
                case VIOLATED:
                    if (vmLimitReached) {
                        // After the 30-day grace period from the recorded violation date, the soft
                        // alarm is replaced by a hard alarm and the job becomes VIOLATED_DISABLED.
                        if (request.getProtectedVmViolationDate().plusDays(30).isBeforeNow()) {
                            protectedVmState = LIMIT_STATE.VIOLATED_DISABLED;
                            alerter.dismissAlarmsWithName(job, JobLimitVmProtectedViolationSoftAlarm.class);
                            alerter.alarmError(EventConstants.SOURCE.LICENSING,
                                    new JobLimitProtectedVmViolationHardAlarm(
                                            job));
                        }
                    } else {
                        resetProtectedVmState = true;
                    }
                    break;
                case VIOLATED_DISABLED:
                    if (vmLimitReached) {
                        // do nothing here - just keep VIOLATED_DISABLED status
                    } else {
                        resetProtectedVmState = true;
                    }
                    break;
                default:
                    break;
            }
        } else if (protectedVmState != null && !LIMIT_STATE.NORMAL.equals(protectedVmState)) {
            // No positive limit any more: clear a leftover violation
            resetProtectedVmState = true;
        }

        // Reset logs the job name, returns NORMAL and dismisses both protected-VM alarms.
        if (resetProtectedVmState) {
            alerter.l7info("services.licensing.job.protected.vm.reset", job.getName());
            protectedVmState = LIMIT_STATE.NORMAL;
            alerter.dismissAlarmsWithName(job, JobLimitVmProtectedViolationSoftAlarm.class,
                    JobLimitProtectedVmViolationHardAlarm.class);
        }

        return protectedVmState;
    }

    /**
     * Checks workloads with no physical workstations, passing an empty collection to the
     * three-argument form.
     */
    @Override
    protected LIMIT_STATE determineWorkloadLimitViolationState(CheckLimitedItemUsageRequest request, List<LicensedUnitIdentifier> currentlyUsedWorkloads) {
        return determineWorkloadLimitViolationState(request, currentlyUsedWorkloads, Collections.emptyList());
    }

    /**
     * Works out whether the job fits its workload limit and passes the result to the inherited
     * VM-limit state machine with a workload unit type.
     */
    @Override
    protected LIMIT_STATE determineWorkloadLimitViolationState(CheckLimitedItemUsageRequest request, List<LicensedUnitIdentifier> currentlyUsedWorkloads, Collection<LicensedUnitIdentifier> currentlyUsedPhysicalWorkstations) {
        Job job = request.getJob();
        // A null limit short-circuits to within limits, and no service call is made.
        Integer maxCount = job.getType() == Job.TYPE.REAL_TIME_REPLICATION ? request.getWorkloadsLimitForRtr()
                : request.getWorkloadsLimit();
        // Real-time replication jobs are checked with the VM-limit test, which ignores the
        // physical workstations; other jobs count VMs and workstations together against the
        // workload limit.
        boolean isJobLimits = maxCount == null || (job.getType() == Job.TYPE.REAL_TIME_REPLICATION ? licensedUnitsManagementService.isJobInVmLimitsForRtr(maxCount, job,
                currentlyUsedWorkloads) : licensedUnitsManagementService.isJobInWorkloadLimits(maxCount, job,
                currentlyUsedWorkloads, currentlyUsedPhysicalWorkstations));
        return determineVmLimitViolationState(request, job.getType() == Job.TYPE.REAL_TIME_REPLICATION ? UNIT_TYPE.WORKLOAD_FOR_RTR : UNIT_TYPE.WORKLOAD,
                maxCount, isJobLimits);
    }
}
