/*
 * Installs a tenant's share of the master license and rebuilds the cached licensing state, with
 * both steps run as the system user for the given tenant. The public methods wrap the private work
 * in a RunAsClosure for tid and turn any Throwable into a LicensingServiceException. Installing
 * reads the master state under the LicensingStateHolder.STATE lock, turns the allocation into an
 * UpdateChildTenantLicenseRequest and sends it to the license service. Reloading fetches the
 * license and status outside that lock, then builds, stores and persists the new state inside it.
 */
package com.company.product.services.licensing.core.operations;

import com.company.product.api.licensing.LicensingUtils;
import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.exception.LicensingServiceException;
import com.company.product.services.licensing.core.model.LicensingState;
import com.company.product.services.licensing.core.model.LicensingStateHolder;
import com.company.product.services.licensing.hive.HiveLicensingState;
import com.company.product.services.licensing.license.call.UpdateChildTenantLicenseRequest;
import com.company.product.services.licensing.license.exceptions.LicenseServiceException;
import com.company.product.services.licensing.license.model.License;
import com.company.product.services.licensing.status.model.LicensingStatus;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.utils.Utils;

import org.springframework.stereotype.Component;

@Component
public class InstallTenantLicenseOperation extends AbstractInstallLicenseOperation {
    /**
     * The install runs before the reload, so the reload reads the license just written, and the
     * reload is passed true so job and monitoring compliance are checked afterwards.
     */
    public void run(final String tid, final AllocationInfo allocationInfo)
            throws LicensingServiceException {
        try {
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    installTenantLicense(tid, allocationInfo);
                    reloadTenantState(true);
                    return null;
                }
            }.runAsSystem(tid);
        } catch (Throwable t) {
            // Any Throwable is caught here, Errors included, and kept as the cause, so callers see
            // only LicensingServiceException.
            throw new LicensingServiceException(t);
        }
    }

    /**
     * Gives outside callers the reload alone, running the private overload as the system user for
     * tenant tid.
     */
    public void reloadTenantState(final String tid, final boolean runLicenseCheck)
            throws LicensingServiceException {
        try {
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    reloadTenantState(runLicenseCheck);
                    return null;
                }
            }.runAsSystem(tid);
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

    private void installTenantLicense(String tid, AllocationInfo allocationInfo) throws Exception {
        // Holding the STATE monitor for the whole install means the master state cannot be
        // replaced between reading it and sending the request; the reload takes the same lock.
        synchronized (LicensingStateHolder.STATE) {
            LicensingState masterState = LicensingStateHolder.STATE.getMaster();
            // The tenant license is built from the master license and its properties, so without a
            // master state a localized error is thrown and no request is sent.
            if (masterState == null) {
                throw new LicensingServiceException(Lang.get("services.licensing.installing.tenant.no.master"));
            }

            alerter.l7info("services.licensing.installing.tenant",
                    allocationInfo.getAllocated(), masterState.getLicenseUnitLimitType(),
                    allocationInfo.getAllocatedEc2Instances(), allocationInfo.getAllocatedPhysicalServers(),
                    allocationInfo.getAllocatedPhysicalWorkstations(), allocationInfo.getAllocatedOffice365Users(),
                    allocationInfo.getAllocatedOracleDatabases(), allocationInfo.getAllocatedTotalNasSize(),
                    allocationInfo.getAllocatedForRtr(), allocationInfo.getAllocatedForMonitoring());

            Integer allocatedEc2 = allocationInfo.getAllocatedEc2Instances();
            Integer allocatedPhysicalServer = allocationInfo.getAllocatedPhysicalServers();
            Integer allocatedPhysicalWorkstation = allocationInfo.getAllocatedPhysicalWorkstations();
            Integer allocatedOffice365User = allocationInfo.getAllocatedOffice365Users();
            Integer allocatedOracleDatabase = allocationInfo.getAllocatedOracleDatabases();
            Integer allocatedWorkload = allocationInfo.getAllocated();
            Long allocatedNasSize = allocationInfo.getAllocatedTotalNasSize();
            Integer allocatedWorkloadForRtr = allocationInfo.getAllocatedForRtr();
            Integer allocatedWorkloadForMonitoring = allocationInfo.getAllocatedForMonitoring();

            // Workload licenses fold the per-type units into shared workloads
            if (masterState.isWorkloadLicense()) {
                // For a workload license the per-type units become shared units, e.g. 2 EC2 + 3
                // physical servers + 5 workloads + 1 Oracle database gives 11, before workstations
                // and NAS size are added in converted form; Office 365, RTR and monitoring counts
                // are left as they are.
                allocatedWorkload = Utils.sum(allocatedEc2,
                    allocatedPhysicalServer, allocatedWorkload, allocatedOracleDatabase);

                allocatedWorkload += LicensingUtils.convertPhysicalWorkstationsToWorkloads(allocatedPhysicalWorkstation);
                allocatedWorkload += LicensingUtils.convertNasToWorkloads(allocatedNasSize, false);
                // The per-type counts are zeroed so the units already folded into the shared count
                // are not counted a second time in the request.
                allocatedEc2 = 0;
                allocatedPhysicalServer = 0;
                allocatedPhysicalWorkstation = 0;
                allocatedOracleDatabase = 0;
                allocatedNasSize = 0L;
            }

            // Only LicenseServiceException is rewrapped here; other exceptions pass up to the
            // catch in run.
            try {
                TenantInfo tenantInfo = multitenancyInfoService.getTenantInfo(tid);
                UpdateChildTenantLicenseRequest request = new UpdateChildTenantLicenseRequest()
                    .setMasterLicense(masterState.getLicense())
                    .setMasterProps(masterState.getActiveProperties())

                    .setUnitsShared(allocatedWorkload)
                    .setUnitsEc2Instance(allocatedEc2)
                    .setUnitsPhysicalServer(allocatedPhysicalServer)
                    .setUnitsPhysicalWorkstation(allocatedPhysicalWorkstation)
                    .setUnitsOffice365User(allocatedOffice365User)
                    .setUnitsOracleDatabase(allocatedOracleDatabase)
                    .setUnitsNasSize(allocatedNasSize)
                    .setProtectedVms(allocationInfo.getAllocatedProtectedVms())
                    .setProtectedVmsForRtr(allocationInfo.getAllocatedProtectedVmsForRtr())

                    .setOwnerName(tenantInfo.getName())
                    .setUnitsSharedForRtr(allocatedWorkloadForRtr)
                    .setUnitsSharedForMonitoring(allocatedWorkloadForMonitoring);

                licenseService.updateChildTenantLicense(request);

                // Reads the active license back after the update so the log shows what was
                // installed.
                ProductLicense activeLicense = licenseService.getActiveProductLicense();
                alerter.l7info("services.licensing.installed.tenant", activeLicense.toString());
            } catch (LicenseServiceException e) {
                throw new LicensingServiceException(e);
            }
        }
    }

    /**
     * Each fetch has its own try, so if one fails only that value stays null, the error goes to
     * the alerter, and the state is still rebuilt from what was read.
     */
    private void reloadTenantState(boolean runLicenseCheck) throws Exception {
        ProductLicense productLicense = null;
        License license = null;
        LicensingStatus status = null;
        try {
            productLicense = licenseService.getActiveProductLicense();
            license = licenseService.getActiveLicense();
        } catch (Throwable t) {
            alerter.error(t);
        }
        try {
            status = licensingStatusService.getStatus();
        } catch (Throwable t) {
            alerter.error(t);
        }

        synchronized (LicensingStateHolder.STATE) {
            LicensingState loadedState;
            if (MultitenancyInfoService.isMasterTenant()) {
                HiveLicensingState hiveState = hive.load();
                // Stays null when the license fetch failed.
                Long timeWorked = license == null ? null : license.getTimeWorked();
                // The master tenant builds its state from the status when one was read and
                // otherwise from the hive state and time worked; in both cases the hive's restore
                // counter is then applied.
                loadedState = status != null ?
                    loadStateOperation.loadFromState(status, productLicense, null) : loadStateOperation
                    .loadFromHive(hiveState, productLicense, timeWorked);
                loadedState.updateRestoreCounter(hiveState.getRestoreCounter());
            } else {
                // A non-master tenant gets the master state only in multitenancy mode; otherwise
                // it passes null.
                LicensingState masterTenantState = null;
                if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
                    masterTenantState = LicensingStateHolder.STATE.getMaster();
                }
                loadedState = loadStateOperation.loadFromState(status, productLicense, masterTenantState);
            }

            // Storing and persisting inside the lock means no install or other reload can run
            // between the two steps.
            LicensingStateHolder.STATE.set(loadedState);

            persistLicenseInfo(loadedState);
        }

        // The compliance checks run after the lock is released and after the new state is stored,
        // so they see the reloaded state.
        if (runLicenseCheck) {
            licensingService.checkAllJobsLicenseCompliance();
            licensingService.checkMonitoringLicenseCompliance(false);
        }
    }
}
