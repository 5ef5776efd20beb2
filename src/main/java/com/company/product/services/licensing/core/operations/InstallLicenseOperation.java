/*
 * Installs a product license, either from a file named in an InstallLicenseRequest or from an
 * already opened ProductLicense. The file path opens the license, optionally as a queued
 * background task, and hands it to run(ProductLicense, boolean, boolean), deleting the file
 * afterwards if the request asks for it. While holding the lock on LicensingStateHolder.STATE, the
 * main run validates the license, checks workload compatibility and whether units in use fit the
 * new limits, installs it, then reloads, stores and persists the licensing state. After that it
 * clears stale expiry and maintenance alarms and reapplies compliance checks or per-tenant
 * allocations. Each known failure raises a matching warning alarm before it is rethrown, and every
 * exception leaves as a LicensingServiceException.
 */
package com.company.product.services.licensing.core.operations;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.licensing.LicensingUtils;
import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.directconnect.active.core.ActiveDirectConnectService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.call.InstallLicenseRequest;
import com.company.product.services.licensing.core.exception.LicenseUsageLimitsExceededException;
import com.company.product.services.licensing.core.exception.LicensingServiceException;
import com.company.product.services.licensing.core.model.LicensingState;
import com.company.product.services.licensing.core.model.LicensingStateHolder;
import com.company.product.services.licensing.core.model.ProtectedUsageLimitInfo;
import com.company.product.services.licensing.events.LicenseAlreadyActiveAlarm;
import com.company.product.services.licensing.events.LicenseCannotBeInstalledAlarm;
import com.company.product.services.licensing.events.LicenseCannotBeUsedAlarm;
import com.company.product.services.licensing.events.LicenseExpiredAndGracePeriodActivatedAlarm;
import com.company.product.services.licensing.events.LicenseHasChangedAlarm;
import com.company.product.services.licensing.events.LicenseHasExpiredAlarm;
import com.company.product.services.licensing.events.LicenseHasInvalidMedAlarm;
import com.company.product.services.licensing.events.LicenseHasNotEnoughUnitsAlarm;
import com.company.product.services.licensing.events.LicenseIncompatibleAlarm;
import com.company.product.services.licensing.events.LicenseTypeCannotBeInstalledInMtAlarm;
import com.company.product.services.licensing.events.LicenseWillExpireAlarm;
import com.company.product.services.licensing.events.LimitedModeExit;
import com.company.product.services.licensing.events.MaintenanceAndSubscriptionHasEndedAlarm;
import com.company.product.services.licensing.events.MaintenanceAndSubscriptionWillEndAlarm;
import com.company.product.services.licensing.events.MaintenanceHasEndedAlarm;
import com.company.product.services.licensing.events.MaintenanceWillEndAlarm;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.licensing.events.TenantAllocationConvertedAlarm;
import com.company.product.services.licensing.events.TenantAllocationCorrectedEvent;
import com.company.product.services.licensing.events.TrialLicenseCannotBeReinstalledAlarm;
import com.company.product.services.licensing.events.WrongLicenseVersionAlarm;
import com.company.product.services.licensing.hive.HiveLicensingState;
import com.company.product.services.licensing.license.exceptions.AlreadyActiveException;
import com.company.product.services.licensing.license.exceptions.IncompatibleLicenseInstallException;
import com.company.product.services.licensing.license.exceptions.InvalidMedException;
import com.company.product.services.licensing.license.exceptions.LicenseServiceException;
import com.company.product.services.licensing.license.exceptions.MtLicenseProhibitedException;
import com.company.product.services.licensing.license.exceptions.TrialAlreadyExistsException;
import com.company.product.services.licensing.license.exceptions.WrongLicenseVersionException;
import com.company.product.services.licensing.license.model.License;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring singleton; licenseService, alerter, the multitenancy and unit-management services, hive,
 * loadStateOperation and the persist helpers are not declared here and come from
 * AbstractInstallLicenseOperation.
 */
@Component
public class InstallLicenseOperation extends AbstractInstallLicenseOperation {
	
	@Autowired
	private ActiveDirectConnectService activeDirectConnectService;


    /**
     * In async mode the install runs as a queued task under the system account, and its outcome
     * reaches the caller only through request.success() or request.failure(), so this method
     * returns before the install finishes and its catch sees only queuing errors; in sync mode
     * install errors propagate wrapped in LicensingServiceException.
     */
    public void run(InstallLicenseRequest request) throws LicensingServiceException {
        try{
            if (request.isAsync()) {
                taskExecutorService.queue(Lang.get("services.licensing.task.install"),
                        BasicAccountInfo.createSystem(),
                        factory -> {
                            try {
                            	
                            	// success() is reported only when the whole open-validate-install
                            	// sequence returns normally; any Throwable, including Errors, is
                            	// routed to failure() instead of escaping the task.
                            	doInstallLicenseFromFile(request);
                                request.success();
                            } catch (Throwable t1) {
                                request.failure(t1);
                            }
                        });
            } else {
                doInstallLicenseFromFile(request);
            }
        } catch(Throwable t){
            throw new LicensingServiceException(t);
        }
    }

    /**
     * Default entry point: runs the allocation check and does not allow a trial license to be
     * reinstalled.
     */
    public void run(ProductLicense productLicense) throws LicensingServiceException {
        run(productLicense, false, false);
    }

    /**
     * Everything up to persisting the new state happens under the STATE lock, so the state read
     * before validation is still current when the new one is stored; events and the log line that
     * follow are sent after the lock is released, and only if the install succeeded.
     */
    public void run(ProductLicense productLicense, boolean skipCheckAllocation, boolean allowTrialLicenseReinstall) throws LicensingServiceException {
        try {
            ProductLicense activeProductLicense;
            // Other code that synchronizes on the same holder cannot swap the state between the
            // checks below and the set() that publishes the reloaded state.
            synchronized (LicensingStateHolder.STATE) {
                
                LicensingState currentState = LicensingStateHolder.STATE.get();
                // Stays null unless the limit mode is being converted under multitenancy; later
                // null checks use that to choose between recomputed and existing tenant
                // allocations, and to decide whether to report a conversion.
                Map<String, AllocationInfo> newAllocationInfo = null;
                AllocationInfo currentAllocationInfo = null;
                LicensingConstants.LIMIT_MODE newLimitMode = null;

                try {
                    licenseService.validate(productLicense);

                    Map<String, String> properties = productLicense.getProperties();
                    String newLimitModeStr = properties.get(LicensingConstants.PROPERTY.TARGET_LIMIT_MODE.toString());
                    // A missing TARGET_LIMIT_MODE property means socket licensing, e.g. properties
                    // without that key give SOCKET; an unknown name makes Enum.valueOf throw
                    // IllegalArgumentException, which none of the catches below handles, so it is
                    // only wrapped by the outer catch and raises no alarm.
                    newLimitMode = newLimitModeStr == null ? LicensingConstants.LIMIT_MODE.SOCKET : Enum.valueOf(LicensingConstants.LIMIT_MODE.class, newLimitModeStr);

                    // On a first install, with no active license or no loaded state, both the
                    // workload and allocation checks are skipped.
                    if (licenseService.hasActiveProductLicense() && currentState != null) {
                        // Once the current state is a workload license and compatibility is
                        // enforced, the new license must also be a workload license, or
                        // IncompatibleLicenseInstallException is thrown.
                        if (currentState.shouldEnforceWorkloadCompatibility() && currentState.isWorkloadLicense()) {
                            assertWorkloadLicense(properties);
                        }

                        if (!skipCheckAllocation) {
                            // A mode change, e.g. current state counted in SOCKET and new license
                            // in VM, means existing tenant allocations are in the wrong unit, so
                            // usage is recounted per tenant in the new mode.
                            if (currentState.getLicenseUnitLimitType() != newLimitMode && MultitenancyInfoService.isMultitenancyModeEnabled()) {
                                Map<String, TenantInfo> tenants = multitenancyInfoService.getTenants();
                                newAllocationInfo = new HashMap<>(tenants.size());

                                // The total used count in the new mode feeds the limit check,
                                // while the per-tenant counts, keyed by tenant id, are kept to
                                // become each tenant's new allocation after install.
                                currentAllocationInfo = licensedUnitsManagementService.getUsedUnitCountTotal(newLimitMode);
                                for (String tid : tenants.keySet()) {
                                    newAllocationInfo.put(tid, licensedUnitsManagementService.getUsedUnitCount(tid, newLimitMode));
                                }
                                checkAllocationPossible(newLimitMode, currentAllocationInfo, properties);
                            } else {
                                // Without a mode change, multitenancy compares the units already
                                // allocated to tenants, and single-tenant mode compares the units
                                // actually in use, both counted in the new mode.
                                currentAllocationInfo = MultitenancyInfoService.isMultitenancyModeEnabled() ? licensedUnitsManagementService.getAllocatedUnitTotal(newLimitMode) : licensedUnitsManagementService.getUsedUnitCountTotal(newLimitMode);
                                checkAllocationPossible(newLimitMode, currentAllocationInfo, properties);
                            }
                        }
                    }

                } catch (WrongLicenseVersionException e) {
                    // Each catch raises a warning alarm for that failure kind and rethrows; the
                    // outer catch then wraps the exception, so callers always receive
                    // LicensingServiceException.
                    alerter.alarmWarning(EventConstants.SOURCE.LICENSING, new WrongLicenseVersionAlarm(e.getLicenseVersion()));
                    throw e;
                } catch (LicenseUsageLimitsExceededException e) {
                    alerter.alarmWarning(EventConstants.SOURCE.LICENSING, new LicenseHasNotEnoughUnitsAlarm(e.getProtectedItemInfos()));
                    throw e;
                } catch (MtLicenseProhibitedException e) {
                    alerter.alarmWarning(EventConstants.SOURCE.LICENSING, new LicenseTypeCannotBeInstalledInMtAlarm());
                    throw e;
                } catch (InvalidMedException e) {
                    alerter.alarmWarning(EventConstants.SOURCE.LICENSING, new LicenseHasInvalidMedAlarm(brandingResolver));
                    throw e;
                } catch (LicenseServiceException e) {
                    alerter.alarmWarning(EventConstants.SOURCE.LICENSING, new LicenseCannotBeInstalledAlarm());
                    throw e;
                } catch (IncompatibleLicenseInstallException e) {
                    alerter.alarmWarning(EventConstants.SOURCE.LICENSING, new LicenseIncompatibleAlarm(brandingResolver));
                    throw e;
                }

                try {
                    // Runs only after validation and the limit check passed;
                    // TrialAlreadyExistsException and AlreadyActiveException each get their own
                    // alarm before being rethrown.
                    licenseService.install(productLicense, allowTrialLicenseReinstall);
                } catch (TrialAlreadyExistsException e) {
                    alerter.alarmWarning(EventConstants.SOURCE.LICENSING, new TrialLicenseCannotBeReinstalledAlarm(brandingResolver));
                    throw e;
                } catch (AlreadyActiveException e) {
                    alerter.alarmWarning(EventConstants.SOURCE.LICENSING, new LicenseAlreadyActiveAlarm());
                    throw e;
                }

                // The active license is read back from licenseService rather than taken from the
                // argument; the variable is declared outside the lock so the events sent after it
                // can use it.
                activeProductLicense = licenseService.getActiveProductLicense();
                License activeLicense = licenseService.getActiveLicense();

                LicensingState loadedState;
                // Only the master tenant rebuilds state from the hive, keeps its restore counter
                // and time worked, and resets the notified-expiry days to NO_DATA; other tenants
                // build state from the license alone.
                if (MultitenancyInfoService.isMasterTenant()) {
                    HiveLicensingState hiveState = hive.load();
                    loadedState = loadStateOperation.loadFromHive(hiveState, activeProductLicense, activeLicense.getTimeWorked());
                    loadedState.updateRestoreCounter(hiveState.getRestoreCounter());
                    setNotifiedExpiresDays(CommonConstants.NO_DATA);

                } else {
                    loadedState = loadStateOperation.loadFromHive(null, activeProductLicense, null);
                }
                // The new state is published in the holder before it is persisted, and
                // persistState runs before persistLicenseInfo.
                LicensingStateHolder.STATE.set(loadedState);

                persistState(loadedState);
                persistLicenseInfo(loadedState);

                // Clears alarms tied to the previous license's expiry, maintenance, change or
                // incompatibility, including the LicenseIncompatibleAlarm this method raises
                // itself; alarms such as LicenseCannotBeInstalledAlarm are not in this list and
                // stay active.
                alerter.dismissAlarmsWithName(
                    LicenseHasExpiredAlarm.class,
                    LicenseWillExpireAlarm.class,
                    MaintenanceHasEndedAlarm.class,
                    MaintenanceWillEndAlarm.class,
                    MaintenanceAndSubscriptionHasEndedAlarm.class,
                    MaintenanceAndSubscriptionWillEndAlarm.class,
                    LicenseCannotBeUsedAlarm.class,
                    LicenseHasChangedAlarm.class,
                    LicenseIncompatibleAlarm.class,
                    LicenseExpiredAndGracePeriodActivatedAlarm.class
                );


                // Single-tenant mode just rechecks compliance; in multitenancy each enabled local
                // tenant gets its allocation and tenant license reapplied.
                if (!MultitenancyInfoService.isMultitenancyModeEnabled()) {
                    licensingService.runCheckAllLicenseCompliance();
                } else {
                    Map<String, TenantInfo> enabledTenants = multitenancyInfoService.getEnabledLocalTenants();
                    for (String tid : enabledTenants.keySet()) {
                        AllocationInfo newAllocationInfoForTenant = null;
                        if (newAllocationInfo != null) {
                            // Recomputed counts from a mode conversion take priority; tenants
                            // missing from that map, or every tenant when no conversion happened,
                            // keep the allocation they already had.
                            newAllocationInfoForTenant = newAllocationInfo.get(tid);
                        }
                        if (newAllocationInfoForTenant == null) {
                            newAllocationInfoForTenant = licensedUnitsManagementService.getAllocatedUnits(tid);
                        }

                        // A failure for one tenant is logged through alerter.error and the loop
                        // moves on, so the remaining tenants are still processed and the install
                        // as a whole still succeeds.
                        try {
                            licensedUnitsManagementService.setAllocatedUnits(tid, newAllocationInfoForTenant);
                            // The tenant's allocation is stored first; the tenant license is
                            // installed and announced only if the tenant is still enabled at this
                            // point.
                            if (MultitenancyInfoService.isEnabled(tid)) {
                                licensingService.installTenantLicense(tid, newAllocationInfoForTenant);
                                alerter.eventInfo(EventConstants.SOURCE.LICENSING, new NewLicenseInstalledEvent(tid, getProductLicense(tid)));
                            }
                        } catch (Throwable t) {
                            alerter.error(t);
                        }
                    }
                }

                // A non-null map means allocations were converted to the new limit mode, which is
                // both logged as an info event and raised as a warning alarm.
                if (newAllocationInfo != null) {
                    alerter.eventInfo(EventConstants.SOURCE.LICENSING, new TenantAllocationCorrectedEvent(newAllocationInfo));
                    alerter.alarmWarning(EventConstants.SOURCE.LICENSING, new TenantAllocationConvertedAlarm());
                }
            }
            
            // Sent after the lock is released; reached only on success, since any exception above
            // skips straight to the outer catch.
            alerter.eventInfo(EventConstants.SOURCE.LICENSING, new LimitedModeExit());

            // The installed-license event is attributed to the tenant of the current account, and
            // the log line embeds both the active license and the resulting license info as text.
            alerter.eventInfo(EventConstants.SOURCE.LICENSING, new NewLicenseInstalledEvent(BasicAccountInfo.create().getTenantIdentifier(), activeProductLicense));
            alerter.l7info("services.licensing.install.msg", String.valueOf(activeProductLicense), String.valueOf(licensingService.getLicenseInfo()));
            
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

    /**
     * Opens the license file and runs the default install; if the request says so, the file is
     * removed whether the install succeeded or failed.
     */
    private void doInstallLicenseFromFile(InstallLicenseRequest request) throws LicensingServiceException {
        try {
            
            // The absolute path is logged before opening, so a failed open still leaves a record
            // of which file was attempted.
            alerter.l7info("services.licensing.installing.new.file", request.getLicenseFile().getAbsolutePath());
            ProductLicense productLicense;

            try {
                // Only an open failure raises LicenseCannotBeInstalledAlarm here; failures inside
                // run() have already raised their own alarms.
                productLicense = licenseService.open(request.getLicenseFile());
            } catch (LicenseServiceException e) {
                alerter.alarmWarning(EventConstants.SOURCE.LICENSING, new LicenseCannotBeInstalledAlarm());
                throw e;
            }
            
            
            run(productLicense);
            
        } catch(Throwable t){
            throw new LicensingServiceException(t);
        } finally{
            // deleteQuietly swallows its own errors, so cleanup in the finally block cannot
            // replace the exception from the install.
            if(request.isRemoveFileWhenDone()){
                FileUtils.deleteQuietly(request.getLicenseFile());
            }
        }
    }

    /**
     * Throws IncompatibleLicenseInstallException when LicensingUtils.isWorkloadLicense2 rejects
     * the new license's properties; used only when the current state is a workload license and
     * compatibility is enforced.
     */
    private void assertWorkloadLicense(Map<String, String> properties) throws IncompatibleLicenseInstallException {
        if (!LicensingUtils.isWorkloadLicense2(properties)) {
            throw new IncompatibleLicenseInstallException();
        }
    }

    /**
     * Compares current usage with each limit in the new license and throws
     * LicenseUsageLimitsExceededException if any is exceeded. For example, in SOCKET mode with
     * SOCKET_COUNT "10", 12 sockets allocated, no RTR limit and 3 RTR sockets allocated, both
     * items are recorded but only the sockets set the flag, so it throws with both entries listed.
     * A limit missing from the properties is never exceeded.
     */
    private void checkAllocationPossible(LicensingConstants.LIMIT_MODE newLimitMode, AllocationInfo allocationInfo, Map<String, String> properties) throws LicenseUsageLimitsExceededException {
        String newSocketLimitStr = properties.get(LicensingConstants.PROPERTY.SOCKET_COUNT.toString());
        String newVmLimitStr = properties.get(LicensingConstants.PROPERTY.VM_COUNT.toString());

        String newSocketLimitForRtrStr = properties.get(LicensingConstants.PROPERTY.SOCKET_COUNT_FOR_RTR.toString());
        String newVmLimitForRtrStr = properties.get(LicensingConstants.PROPERTY.VM_COUNT_FOR_RTR.toString());

        String newSocketLimitForMonitoringStr = properties.get(LicensingConstants.PROPERTY.SOCKET_COUNT_FOR_MONITORING.toString());
        String newVmLimitForMonitoringStr = properties.get(LicensingConstants.PROPERTY.VM_COUNT_FOR_MONITORING.toString());

        String newEc2InstanceLimitStr = properties.get(LicensingConstants.PROPERTY.EC2_INSTANCE_COUNT.toString());
        String newPhysicalServerLimitStr = properties.get(LicensingConstants.PROPERTY.PHYSICAL_SERVER_COUNT.toString());
        String newPhysicalWorkstationLimitStr = properties.get(LicensingConstants.PROPERTY.PHYSICAL_WORKSTATION_COUNT.toString());
        String newOffice365UserLimitStr = properties.get(LicensingConstants.PROPERTY.OFFICE365_USER_COUNT.toString());
        String newOracleDatabaseLimitStr = properties.get(LicensingConstants.PROPERTY.ORACLE_DATABASE_COUNT.toString());
        String newFileShareLimitStr  = properties.get(LicensingConstants.PROPERTY.TOTAL_NAS_SIZE.toString());

        // Absent properties become null, meaning no limit; a non-numeric value throws
        // NumberFormatException, which run() does not map to an alarm and only wraps.
        Integer newSocketLimit = newSocketLimitStr == null ? null : Integer.valueOf(newSocketLimitStr);
        Integer newVmLimit = newVmLimitStr == null ? null : Integer.valueOf(newVmLimitStr);

        Integer newSocketLimitForRtr = newSocketLimitForRtrStr == null ? null : Integer.valueOf(newSocketLimitForRtrStr);
        Integer newVmLimitForRtr = newVmLimitForRtrStr == null ? null : Integer.valueOf(newVmLimitForRtrStr);

        Integer newSocketLimitForMonitoring = newSocketLimitForMonitoringStr == null ? null : Integer.valueOf(newSocketLimitForMonitoringStr);
        Integer newVmLimitForMonitoring = newVmLimitForMonitoringStr == null ? null : Integer.valueOf(newVmLimitForMonitoringStr);

        Integer newEc2InstanceLimit = newEc2InstanceLimitStr == null ? null : Integer.valueOf(newEc2InstanceLimitStr);
        Integer newPhysicalServerLimit = newPhysicalServerLimitStr == null ? null : Integer.valueOf(newPhysicalServerLimitStr);
        Integer newPhysicalWorkstationLimit = newPhysicalWorkstationLimitStr == null ? null : Integer.valueOf(newPhysicalWorkstationLimitStr);
        Integer newOffice365UserLimit = newOffice365UserLimitStr == null ? null : Integer.valueOf(newOffice365UserLimitStr);
        Integer newOracleDatabaseLimit = newOracleDatabaseLimitStr == null ? null : Integer.valueOf(newOracleDatabaseLimitStr);
        Long newFileShareLimit = newFileShareLimitStr == null ? null : Long.valueOf(newFileShareLimitStr);

        
        // The license kind, not just the limit mode, picks the branch: workload licenses are
        // checked in workload units, while others use socket or VM units plus the per-platform
        // counters.
        boolean isWorkloadLicense = LicensingUtils.isWorkloadLicense(newLimitMode, newVmLimit, newEc2InstanceLimit, newPhysicalServerLimit, newPhysicalWorkstationLimit, newOracleDatabaseLimit , newFileShareLimit);

        boolean isExceedLimitUsage = false;
        

        List<ProtectedUsageLimitInfo> protectedUsageLimitInfos = new ArrayList<>();

        if (isWorkloadLicense) {
            // Workload limits are read from the VM_COUNT properties, for the total and for the RTR
            // and monitoring variants alike.
            Integer newWorkloadLimit = newVmLimit;
            Integer workloadAllocated = allocationInfo.getAllocatedWorkloads();
            collectProtectedUsageLimit(protectedUsageLimitInfos, newWorkloadLimit, workloadAllocated, AllocationInfo.UNIT_TYPE.WORKLOAD);
            if (newWorkloadLimit != null && workloadAllocated > newWorkloadLimit) {
                isExceedLimitUsage = true;
            }

            Integer newWorkloadLimitForRtr = newVmLimitForRtr;
            Integer workloadAllocatedForRtr = allocationInfo.getAllocatedWorkloadsForRtr();
            collectProtectedUsageLimit(protectedUsageLimitInfos, newWorkloadLimitForRtr, workloadAllocatedForRtr, AllocationInfo.UNIT_TYPE.WORKLOAD_FOR_RTR);
            if (newWorkloadLimitForRtr != null && workloadAllocatedForRtr > newWorkloadLimitForRtr) {
                isExceedLimitUsage = true;
            }

            Integer newWorkloadLimitForMonitoring = newVmLimitForMonitoring;
            Integer workloadAllocatedForMonitoring = allocationInfo.getAllocatedWorkloadsForMonitoring();
            collectProtectedUsageLimit(protectedUsageLimitInfos, newWorkloadLimitForMonitoring, workloadAllocatedForMonitoring, AllocationInfo.UNIT_TYPE.WORKLOAD_FOR_MONITORING);
            if (newWorkloadLimitForMonitoring != null && workloadAllocatedForMonitoring > newWorkloadLimitForMonitoring) {
                isExceedLimitUsage = true;
            }

        } else {
            // Only SOCKET and VM are supported for non-workload licenses; any other mode throws
            // FeatureNotSupportedException, which also reaches run()'s outer catch without an
            // alarm.
            switch (newLimitMode) {
                case SOCKET:

                	collectProtectedUsageLimit(protectedUsageLimitInfos, newSocketLimit, allocationInfo.getAllocated(), AllocationInfo.UNIT_TYPE.SOCKET);
                    if (newSocketLimit != null && allocationInfo.getAllocated() > newSocketLimit) {
                        isExceedLimitUsage = true;
                    }

                    collectProtectedUsageLimit(protectedUsageLimitInfos, newSocketLimitForRtr, allocationInfo.getAllocatedForRtr(), AllocationInfo.UNIT_TYPE.SOCKET_FOR_RTR);
                    if (newSocketLimitForRtr != null && allocationInfo.getAllocatedForRtr() > newSocketLimitForRtr) {
                        isExceedLimitUsage = true;
                    }

                    collectProtectedUsageLimit(protectedUsageLimitInfos, newSocketLimitForMonitoring, allocationInfo.getAllocatedForMonitoring(), AllocationInfo.UNIT_TYPE.SOCKET_FOR_MONITORING);
                    if (newSocketLimitForMonitoring != null && allocationInfo.getAllocatedForMonitoring() > newSocketLimitForMonitoring) {
                        isExceedLimitUsage = true;
                    }

                    break;
                case VM:
                    collectProtectedUsageLimit(protectedUsageLimitInfos, newVmLimit, allocationInfo.getAllocated(), AllocationInfo.UNIT_TYPE.VM);
                    if (newVmLimit != null && allocationInfo.getAllocated() > newVmLimit) {
                        isExceedLimitUsage = true;
                    }

                    collectProtectedUsageLimit(protectedUsageLimitInfos, newVmLimitForRtr, allocationInfo.getAllocatedForRtr(), AllocationInfo.UNIT_TYPE.VM_FOR_RTR);
                    if (newVmLimitForRtr != null && allocationInfo.getAllocatedForRtr() > newVmLimitForRtr) {
                        isExceedLimitUsage = true;
                    }

                    collectProtectedUsageLimit(protectedUsageLimitInfos, newVmLimitForMonitoring, allocationInfo.getAllocatedForMonitoring(), AllocationInfo.UNIT_TYPE.VM_FOR_MONITORING);
                    if (newVmLimitForMonitoring != null && allocationInfo.getAllocatedForMonitoring() > newVmLimitForMonitoring) {
                        isExceedLimitUsage = true;
                    }

                    break;
                default:
                    throw new FeatureNotSupportedException();
            }
            // EC2, physical server, workstation and Oracle database limits are checked only for
            // non-workload licenses, after the socket or VM counters.
            collectProtectedUsageLimit(protectedUsageLimitInfos, newEc2InstanceLimit, allocationInfo.getAllocatedEc2Instances(), AllocationInfo.UNIT_TYPE.EC2_INSTANCES);
            if (newEc2InstanceLimit != null && allocationInfo.getAllocatedEc2Instances() > newEc2InstanceLimit) {
                isExceedLimitUsage = true;
            }
            collectProtectedUsageLimit(protectedUsageLimitInfos, newPhysicalServerLimit, allocationInfo.getAllocatedPhysicalServers(), AllocationInfo.UNIT_TYPE.PHYSICAL_SERVERS);
            if (newPhysicalServerLimit != null && allocationInfo.getAllocatedPhysicalServers() > newPhysicalServerLimit) {
                isExceedLimitUsage = true;
            }
            collectProtectedUsageLimit(protectedUsageLimitInfos, newPhysicalWorkstationLimit, allocationInfo.getAllocatedPhysicalWorkstations(), AllocationInfo.UNIT_TYPE.PHYSICAL_WORKSTATIONS);
            if (newPhysicalWorkstationLimit != null && allocationInfo.getAllocatedPhysicalWorkstations() > newPhysicalWorkstationLimit) {
                isExceedLimitUsage = true;
            }
            
            collectProtectedUsageLimit(protectedUsageLimitInfos, newOracleDatabaseLimit, allocationInfo.getAllocatedOracleDatabases(), AllocationInfo.UNIT_TYPE.ORACLE_DATABASES);
            if (newOracleDatabaseLimit != null && allocationInfo.getAllocatedOracleDatabases() > newOracleDatabaseLimit) {
                isExceedLimitUsage = true;
            }
        }

        // The Office 365 user limit is checked for both workload and non-workload licenses.
        collectProtectedUsageLimit(protectedUsageLimitInfos, newOffice365UserLimit, allocationInfo.getAllocatedOffice365Users(), AllocationInfo.UNIT_TYPE.OFFICE365_USERS);
        if (newOffice365UserLimit != null && allocationInfo.getAllocatedOffice365Users() > newOffice365UserLimit) {
            isExceedLimitUsage = true;
        }
        // The throw comes only after every unit type has been examined, so the exception and its
        // alarm list all allocated units, not only the first one over its limit.
        if (isExceedLimitUsage) {
            throw new LicenseUsageLimitsExceededException(protectedUsageLimitInfos);
        }
    }

    /**
     * Adds an entry for every unit type with a non-zero allocation, whether or not it is over the
     * limit, and records a null newLimit as-is; a null allocation is not equal to 0, so it is also
     * added.
     */
    private void collectProtectedUsageLimit(List<ProtectedUsageLimitInfo> protectedUsageLimitInfos, Integer newLimit, Integer allocated, AllocationInfo.UNIT_TYPE unitType) {
        if (!Integer.valueOf(0).equals(allocated)) {
            ProtectedUsageLimitInfo protectedInstanceInfo = new ProtectedUsageLimitInfo(allocated, newLimit, unitType);
            protectedUsageLimitInfos.add(protectedInstanceInfo);
        }
    }
}
