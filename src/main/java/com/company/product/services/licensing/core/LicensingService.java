/*
 * Central licensing facade that answers feature and quota checks, reports license and usage
 * figures, installs licenses and runs compliance scans for jobs and monitoring. All per-tenant
 * license data lives in the shared LicensingStateHolder.STATE, which methods either read through
 * get(tid), get() or getMaster(), or lock on with synchronized while they read or change it.
 * Heavier work is handed to injected operation objects, such as the license installers, the job
 * and monitoring compliance checks and the elapsed-time accounting, and to
 * LicensedUnitsManagementService for unit allocation and usage counts. Long-running scans are
 * queued on TaskExecutorService under a system account, and per-tenant loops run each tenant's
 * work through RunAsClosure.
 */
package com.company.product.services.licensing.core;

import com.company.product.api.licensing.LicensingApiServiceException;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.licensing.LicensingConstants.LIMIT_MODE;
import com.company.product.api.licensing.LicensingConstants.PROPERTY;
import com.company.product.api.licensing.LicensingConstants.PROPERTY_CLASS;
import com.company.product.api.licensing.LicensingConstants.TYPE;
import com.company.product.api.licensing.LicensingUtils;
import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.allocation.LicensedUnitsManagementService;
import com.company.product.services.licensing.allocation.LicensedUnitsManagementService.LICENSE_RESOURCE_TYPE;
import com.company.product.services.licensing.allocation.call.ResourceUsageResponse;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.allocation.model.UsageInfo;
import com.company.product.services.licensing.allocation.model.UsedHostInfo;
import com.company.product.services.licensing.core.call.ExtendedLicenseInfoResponse;
import com.company.product.services.licensing.core.call.InstallLicenseRequest;
import com.company.product.services.licensing.core.call.LicenseInfoResponse;
import com.company.product.services.licensing.core.call.ResourceUsageDetailsResponse;
import com.company.product.services.licensing.core.call.ResourceUsageSummaryResponse;
import com.company.product.services.licensing.core.exception.FeatureNotLicensed;
import com.company.product.services.licensing.core.exception.LicenseNotEnoughUnits;
import com.company.product.services.licensing.core.exception.LicensingServiceException;
import com.company.product.services.licensing.core.exception.PropertyValueNotLicensed;
import com.company.product.services.licensing.core.integration.LicensingIntegration;
import com.company.product.services.licensing.core.integration.LicensingIntegrationException;
import com.company.product.services.licensing.core.model.LicensingState;
import com.company.product.services.licensing.core.model.LicensingStateHolder;
import com.company.product.services.licensing.core.model.SupportData;
import com.company.product.services.licensing.core.operations.AccountElapsedTimeOperation;
import com.company.product.services.licensing.core.operations.CheckJobForLicenseComplianceOperation;
import com.company.product.services.licensing.core.operations.CheckJobsForLicenseComplianceOperation;
import com.company.product.services.licensing.core.operations.CheckMonitoringForLicenseComplianceOperation;
import com.company.product.services.licensing.core.operations.CollectExpertLicensingReport;
import com.company.product.services.licensing.core.operations.InstallLicenseOperation;
import com.company.product.services.licensing.core.operations.InstallTenantLicenseOperation;
import com.company.product.services.licensing.core.operations.LoadStateOperation;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.licensing.hive.HiveLicensingState;
import com.company.product.services.licensing.hive.SystemDataHive;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.licensing.jobStatus.LicensingJobStatusService;
import com.company.product.services.licensing.jobStatus.LicensingJobStatusServiceException;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus;
import com.company.product.services.licensing.license.LicenseService;
import com.company.product.services.licensing.status.LicensingStatusService;
import com.company.product.services.monitoring.metric.core.call.CheckLimitedMonitoringItemUsageRequest;
import com.company.product.services.monitoring.metric.core.call.CheckLimitedMonitoringItemUsageResponse;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.codec.binary.Base64;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring singleton, so every caller shares the one LicensingStateHolder.STATE and the same lock on
 * it.
 */
@Service
public class LicensingService {

    @Autowired private LicenseService licenseService;
    /**
     * Alerter chosen by the "AlerterLicensing" qualifier; it receives the install events, scan
     * start and done messages, and errors that are logged instead of thrown.
     */
    @Autowired @Qualifier("AlerterLicensing") private Alerter alerter;
    @Autowired private SystemDataHive hive;
    @Autowired private LicensingStatusService licensingStatusService;
    @Autowired private LicensingJobStatusService licensingJobStatusService;
    @Autowired private TaskExecutorService taskExecutorService;
    @Autowired private MultitenancyInfoService multitenancyInfoService;
    @Autowired private IntegrationLocatorService integrationLocatorService;
    /**
     * Source of allocated and used unit counts; most usage and allocation queries below delegate
     * here while holding the STATE lock.
     */
    @Autowired private LicensedUnitsManagementService licensedUnitsManagementService;

    /**
     * Builds a LicensingState from a license without installing it; getSecondLicenseInfo uses it
     * to preview a stored license.
     */
    @Autowired private LoadStateOperation loadStateOperation;
    @Autowired private AccountElapsedTimeOperation accountElapsedTimeOperation;
    @Autowired private InstallLicenseOperation installLicenseOperation;
    @Autowired private InstallTenantLicenseOperation installTenantLicenseOperation;
    @Autowired private CollectExpertLicensingReport collectExpertLicensingReport;

    /**
     * Settings store selected by the "SettingsService" qualifier; it keeps the Base64 license
     * contents and the try-feature markers read by the try methods.
     */
    @Autowired @Qualifier("SettingsService") private SettingsService settingsService;
    /**
     * Runs the compliance check over all jobs; every call here passes it the whole STATE holder
     * rather than a single tenant's state.
     */
    @Autowired private CheckJobsForLicenseComplianceOperation checkAllJobsForLicenseComplianceOperation;
    @Autowired private CheckJobForLicenseComplianceOperation checkJobForLicenseComplianceOperation;
    @Autowired private CheckMonitoringForLicenseComplianceOperation checkMonitoringForLicenseComplianceOperation;

    /**
     * Drops the state that the no-argument remove() selects, under the STATE lock so no reader
     * sees a half-removed entry.
     */
    void handleTenantDisable() {
        synchronized (LicensingStateHolder.STATE) {
            LicensingStateHolder.STATE.remove();
        }
    }

    /**
     * Allocates units for tenant tid against the master tenant's limits, then reinstalls that
     * tenant's license if the tenant already has a loaded state. Errors from allocateUnits,
     * including LicenseNotEnoughUnits, propagate unchanged, while any failure in the reinstall or
     * the event is wrapped in LicensingServiceException.
     */
    public void allocateLicenseUnits(final String tid, final AllocationInfo allocationInfo) throws LicensingServiceException, LicenseNotEnoughUnits {
        synchronized (LicensingStateHolder.STATE) {
            // Every limit comes from the master state, because units are handed out from the
            // master's pool to the tenants.
            LicensingState masterState = LicensingStateHolder.STATE.getMaster();
            licensedUnitsManagementService.allocateUnits(tid, masterState.getLicenseUnitLimitValue(), masterState.getLicenseUnitLimitType(),
                    masterState.getLicenseEc2InstanceUnitLimitValue(), masterState.getLicensePhysicalServerUnitLimitValue(),
                    masterState.getLicensePhysicalWorkstationUnitLimitValue(), masterState.getLicenseOffice365UserUnitLimitValue(),
                    masterState.getLicenseOracleDatabaseUnitLimitValue(), masterState.getLicenseNasUnitLimitValue(),
                    masterState.isWorkloadLicense(),
                    allocationInfo,
                    masterState.getLicenseUnitLimitValueForRtr());
            // A tenant without a loaded state only gets the allocation recorded; the install and
            // the event are skipped.
            if (LicensingStateHolder.STATE.get(tid) != null) {
                try {
                    installTenantLicenseOperation.run(tid, allocationInfo);
                    // The event carries the tenant's active license, read by getProductLicense in
                    // that tenant's context after the install has finished.
                    alerter.eventInfo(EventConstants.SOURCE.LICENSING, new NewLicenseInstalledEvent(tid, getProductLicense(tid)));
                } catch (Exception e) {
                    throw new LicensingServiceException(e);
                }
            }
        }
    }

    /**
     * Reads the active license for tenant tid by running licenseService.getActiveProductLicense as
     * system for that tenant through RunAsClosure.runAsSystemNoException; the unchecked cast
     * returns it as ProductLicense.
     */
    ProductLicense getProductLicense(String tid) {
        return new RunAsClosure() {
            @Override public <T> T execute() throws Exception {
                return (T) licenseService.getActiveProductLicense();
            }
        }.runAsSystemNoException(tid);
    }

    public void installLicense(InstallLicenseRequest request) throws LicensingServiceException {
        installLicenseOperation.run(request);
    }

    /**
     * Installs a given license object; the two flags are passed through unchanged to
     * InstallLicenseOperation, which decides how allocation checks and reinstalling a trial are
     * handled.
     */
    public void installProductLicense(ProductLicense productLicense, boolean skipCheckAllocation,
                                       boolean allowTrialLicenseReinstall) throws LicensingServiceException {
        installLicenseOperation.run(productLicense,skipCheckAllocation, allowTrialLicenseReinstall);
    }

    public void installProductLicense(ProductLicense productLicense) throws LicensingServiceException {
        installLicenseOperation.run(productLicense);
    }

    public void installTenantLicense(String tid, AllocationInfo newAllocationInfoForTenant) throws LicensingServiceException {
        installTenantLicenseOperation.run(tid, newAllocationInfoForTenant);
    }

    /**
     * Reloads tenant tid's state through the tenant install operation; runLicenseCheck is passed
     * straight through.
     */
    public void reloadTenantState(String tid, boolean runLicenseCheck) throws LicensingServiceException {
        installTenantLicenseOperation.reloadTenantState(tid, runLicenseCheck);
    }

    /**
     * Boolean feature check for tenant tid. A missing tenant state always yields false, whatever
     * defaultValue is; otherwise the property value is read with defaultValue as fallback, and a
     * null result also becomes false.
     */
    public boolean canDo(String tid, LicensingConstants.PROPERTY property, boolean defaultValue) {
        LicensingState licensingState = LicensingStateHolder.STATE.get(tid);
        if (licensingState == null) return false;

        Boolean value = (Boolean) licensingState.getProperty(property, defaultValue);
        return (value != null)? value : false;
    }

    /**
     * Hypervisor-specific variant: the LicensingIntegration registered for hvType maps the generic
     * propertyClass to its own PROPERTY, which is then checked as in the plain overload.
     */
    public boolean canDo(String tid, PROPERTY_CLASS propertyClass, HvType hvType, boolean defaultValue) {
        LicensingIntegration integration = integrationLocatorService.getIntegrations(LicensingIntegration.class).get(hvType);
        PROPERTY property = integration.getSpecificProperty(propertyClass);
        return canDo(tid, property, defaultValue);
    }

    /**
     * Uses the tenant identifier from MultitenancyInfoService.getTenantIdentifier() as tid.
     */
    public boolean canDo(LicensingConstants.PROPERTY property, boolean defaultValue) {
        return canDo(MultitenancyInfoService.getTenantIdentifier(), property, defaultValue);
    }

    public boolean canDo(PROPERTY_CLASS propertyClass, HvType hvType, boolean defaultValue) {
        LicensingIntegration integration = integrationLocatorService.getIntegrations(LicensingIntegration.class).get(hvType);
        PROPERTY property = integration.getSpecificProperty(propertyClass);
        return canDo(property, defaultValue);
    }

    /**
     * Checks a Licensed annotation against the state picked by the no-argument get(). A null state
     * and a failed ensurePropertyValues both throw FeatureNotLicensed, each with its own message
     * key.
     */
    public void assertCanDo(Licensed licensed) throws FeatureNotLicensed {
        LicensingState currentState = LicensingStateHolder.STATE.get();
        if (currentState == null) throw new FeatureNotLicensed(Lang.get("services.licensing.null.state"));
        if (!currentState.ensurePropertyValues(licensed.property(), licensed.value(), null)) {
            throw new FeatureNotLicensed(Lang.get("common.action.not.licensed"));
        }
    }

    /**
     * Rejects enabling an attribute the license forbids. It throws only when the property reads as
     * FALSE, with false as the fallback, and attributeValue is TRUE. For example, property false
     * with attribute true throws, while property false with attribute false or null passes, and
     * property true always passes.
     */
    public void assertCanDo(String tid, PROPERTY property, Boolean attributeValue, String attributeName) throws PropertyValueNotLicensed {
        LicensingState licensingState = LicensingStateHolder.STATE.get(tid);
        if (licensingState == null) throw new PropertyValueNotLicensed(Lang.get("services.licensing.null.state"));
        Boolean propertyValue = (Boolean) licensingState.getProperty(property, false);
        if (Boolean.FALSE.equals(propertyValue) && Boolean.TRUE.equals(attributeValue)) {
            throw new PropertyValueNotLicensed(Lang.get("common.value.not.licensed", attributeName, attributeValue));
        }
    }

    public void assertCanDo(PROPERTY property, Boolean attributeValue, String attributeName) throws PropertyValueNotLicensed {
        assertCanDo(MultitenancyInfoService.getTenantIdentifier(), property, attributeValue, attributeName);
    }

    /**
     * Quota check against the state from get(). A null state returns false, and an unset property
     * means no limit, so it returns true. Otherwise the value is parsed through toString and
     * compared strictly: with a limit of "5", a count of 4 returns true and a count of 5 returns
     * false.
     */
    public boolean canAddMore(LicensingConstants.PROPERTY property, Integer currentCount) {
        LicensingState licensingState = LicensingStateHolder.STATE.get();
        if (licensingState == null) return false;
        Object value = licensingState.getProperty(property, null);
        if (value == null) return true;
        Integer number = Integer.valueOf(value.toString());
        return (currentCount < number);
    }

    /**
     * Throws LicensingServiceException with the generic not-licensed message when canAddMore is
     * false, so it also throws when no state is loaded.
     */
    public void assertCanAddMore(LicensingConstants.PROPERTY property, Integer currentCount) throws LicensingServiceException {
        if (!canAddMore(property, currentCount)) {
            throw new LicensingServiceException(Lang.get("common.action.not.licensed"));
        }
    }

    /**
     * Returns an empty array when no state is loaded; otherwise the state's
     * getComaSeparatedProperty result, with null as default, is cast to String[].
     */
    public String[] getComaSeparatedProperty(LicensingConstants.PROPERTY property) {
        LicensingState licensingState = LicensingStateHolder.STATE.get();
        if (licensingState == null) return new String[0];
        return (String[]) licensingState.getComaSeparatedProperty(property, null);
    }

    /**
     * Builds the license summary under the STATE lock from the state picked by get().
     */
    public LicenseInfoResponse getLicenseInfo() {
        synchronized (LicensingStateHolder.STATE) {
            LicensingState currentState = LicensingStateHolder.STATE.get();

            // The expiry, grace period, maintenance and limited-mode fields are filled whether or
            // not a license is installed.
            boolean installed = currentState.hasLicenseInstalled();

            LicenseInfoResponse response = new LicenseInfoResponse()
                    .setInstalled(installed)
                    .setHasExpiration(currentState.hasRelativeExpiration())
                    .setExpiresIn(currentState.getExpiresIn())
                    .setGracePeriodEndsIn(currentState.getGracePeriodEndsIn())
                    .setHasMaintenanceEnd(currentState.hasRelativeMaintenanceEnd())
                    .setMaintenanceEndsIn(currentState.getMaintenanceEndsIn())
                    .setMaintenanceEndDate(currentState.getMaintenanceEndDate())
                    .setLimitedMode(currentState.isLimitedMode())
                    .setPerpetualWithSubscriptionLimitedMode(currentState.isPerpetualWithSubscriptionLimitedMode());
            // Serial, client, type, purpose, vendor and maintenance mode need an installed license
            // object, so they are set only in this branch and stay unset otherwise.
            if (installed) {
                response.setSerial(currentState.getLicense().getUuid())
                        .setClient(currentState.getLicense().getOwnerName())
                        .setType(currentState.getLicenseType())
                        .setPurpose(currentState.getLicensePurpose())
                        .setVendor(currentState.getLicenseVendor())
                        .setMaintenanceMode(currentState.getProperty(PROPERTY.MAINTENANCE_MODE, null))
                ;
            }
            return response;
        }
    }

    /**
     * Reports the licensed limits, not the usage, from the active properties of the state picked
     * by get(), under the STATE lock. A limit missing from the properties comes back as 0.
     */
    public ResourceUsageSummaryResponse getAvailableResource() {
        synchronized (LicensingStateHolder.STATE) {
            LicensingState currentState = LicensingStateHolder.STATE.get();
            Map<PROPERTY, Object> properties = currentState.getActiveProperties();

            int vmLimit = (int) LicensingUtils.getProperty(properties, PROPERTY.VM_COUNT, 0);
            int socketLimit = (int) LicensingUtils.getProperty(properties, PROPERTY.SOCKET_COUNT, 0);
            int vmLimitForRtr = (int) LicensingUtils.getProperty(properties, PROPERTY.VM_COUNT_FOR_RTR, 0);
            int socketLimitForRtr = (int) LicensingUtils.getProperty(properties, PROPERTY.SOCKET_COUNT_FOR_RTR, 0);
            int ec2InstanceLimit = (int) LicensingUtils.getProperty(properties, PROPERTY.EC2_INSTANCE_COUNT, 0);
            int physicalServerLimit = (int) LicensingUtils.getProperty(properties, PROPERTY.PHYSICAL_SERVER_COUNT, 0);
            int physicalWorkstationLimit = (int) LicensingUtils.getProperty(properties, PROPERTY.PHYSICAL_WORKSTATION_COUNT, 0);
            int office365UserLimit = (int) LicensingUtils.getProperty(properties, PROPERTY.OFFICE365_USER_COUNT, 0);
            int oracleDatabaseLimit = (int) LicensingUtils.getProperty(properties, PROPERTY.ORACLE_DATABASE_COUNT, 0);
            int vmLimitForMonitoring = (int) LicensingUtils.getProperty(properties, PROPERTY.VM_COUNT_FOR_MONITORING, 0);
            int socketLimitForMonitoring = (int) LicensingUtils.getProperty(properties, PROPERTY.SOCKET_COUNT_FOR_MONITORING, 0);
            // NAS size is read as long with a 0L default, unlike the int counts above, so its
            // default must stay a long literal for the cast to hold.
            long totalNasLimit = (long) LicensingUtils.getProperty(properties, PROPERTY.TOTAL_NAS_SIZE, 0L);

            // The constructor is positional, and its order (vm, socket, ..., NAS, then the Rtr and
            // monitoring pairs) differs from the order of the locals above, so check each
            // argument's position when editing; getResourceUsageSummary fills the same type with
            // used counts.
            return new ResourceUsageSummaryResponse(vmLimit, socketLimit, ec2InstanceLimit, physicalServerLimit, physicalWorkstationLimit,
                    office365UserLimit, oracleDatabaseLimit, totalNasLimit, vmLimitForRtr, socketLimitForRtr, vmLimitForMonitoring, socketLimitForMonitoring);
        }
    }

    /**
     * Previews the license kept in settings for the try-full-functionality flow without installing
     * it. It returns null when no such license is stored, and wraps any Throwable in
     * LicensingServiceException.
     */
    public LicenseInfoResponse getSecondLicenseInfo() throws LicensingServiceException {
        try {
            ProductLicense license = getSecondLicense();
            if (license == null) return null;
            // The state is built by loadStateOperation from the license alone, with the two other
            // arguments null, so it is not registered in STATE.
            LicensingState licensingState = loadStateOperation.loadFromState(null, license, null);
            // Installed is forced to false because this license is only stored, and no
            // grace-period value is set for it.
            return new LicenseInfoResponse()
                    .setInstalled(false)
                    .setHasExpiration(licensingState.hasRelativeExpiration())
                    .setExpiresIn(licensingState.getExpiresIn())
                    .setHasMaintenanceEnd(licensingState.hasRelativeMaintenanceEnd())
                    .setMaintenanceEndsIn(licensingState.getMaintenanceEndsIn())
                    .setMaintenanceEndDate(licensingState.getMaintenanceEndDate())
                    .setLimitedMode(licensingState.isLimitedMode())
                    .setPerpetualWithSubscriptionLimitedMode(licensingState.isPerpetualWithSubscriptionLimitedMode());
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

    /**
     * A state with no expiry loaded returns false. Only a negative getExpiresIn counts as expired,
     * so exactly 0 is still not expired.
     */
    public boolean isExpiredLicense() {
        LicensingState licensingState = LicensingStateHolder.STATE.get();
        if (licensingState == null) return false;
        return licensingState.getExpiresIn() < 0;
    }

    /**
     * Same rule for the grace period: it has ended only when getGracePeriodEndsIn is below 0, and
     * a missing state returns false.
     */
    public boolean isGracePeriodModeEnded() {
        LicensingState licensingState = LicensingStateHolder.STATE.get();
        if (licensingState == null) return false;
        return licensingState.getGracePeriodEndsIn() < 0;
    }

    public boolean isMaintenanceHasEnded() {
        synchronized (LicensingStateHolder.STATE) {
            LicensingState licensingState = LicensingStateHolder.STATE.get();
            if (licensingState == null) return false;
            return licensingState.isMaintenanceHasEnded();
        }
    }

    /**
     * Mixes two states: allocation totals and the global socket limits come from the master state,
     * while the license properties come from the state picked by get(), all under the STATE lock.
     */
    public ExtendedLicenseInfoResponse getExtendedLicenseInfo() {
        synchronized (LicensingStateHolder.STATE) {
            LicensingState masterState = LicensingStateHolder.STATE.getMaster();
            // Totals are requested for the master's unit limit type, so the figures follow the
            // mode of the master license.
            AllocationInfo allocationInfo = licensedUnitsManagementService.getAllocatedUnitTotal(masterState.getLicenseUnitLimitType());

            ExtendedLicenseInfoResponse response = new ExtendedLicenseInfoResponse()
                    .setTotalAllocatedUnits(allocationInfo.getAllocated())
                    .setTotalAllocatedEc2InstanceUnits(allocationInfo.getAllocatedEc2Instances())
                    .setTotalAllocatedPhysicalServerUnits(allocationInfo.getAllocatedPhysicalServers())
                    .setTotalAllocatedPhysicalWorkstationUnits(allocationInfo.getAllocatedPhysicalWorkstations())
                    .setTotalAllocatedOffice365UserUnits(allocationInfo.getAllocatedOffice365Users())
                    .setTotalAllocatedOracleDatabaseUnits(allocationInfo.getAllocatedOracleDatabases())
                    .setTotalAllocatedNasSizeUnits(allocationInfo.getAllocatedTotalNasSize())
                    .setTotalAllocatedUnitsForRtr(allocationInfo.getAllocatedForRtr())
                    .setTotalAllocatedUnitsForMonitoring(allocationInfo.getAllocatedForMonitoring());

            // These getProperty calls use a null default, so an unset socket limit reaches the
            // response as null rather than 0.
            Integer socketLimit = (Integer) masterState.getProperty(PROPERTY.SOCKET_COUNT, null);
            response.setGlobalSocketLimit(socketLimit);

            Integer socketLimitForRtr = (Integer) masterState.getProperty(PROPERTY.SOCKET_COUNT_FOR_RTR, null);
            response.setGlobalSocketLimitForRtr(socketLimitForRtr);

            Integer socketLimitForMonitoring = (Integer) masterState.getProperty(PROPERTY.SOCKET_COUNT_FOR_MONITORING, null);
            response.setGlobalSocketLimitForMonitoring(socketLimitForMonitoring);

            LicensingState currentState = LicensingStateHolder.STATE.get();
            // The active properties are copied into a new HashMap, so the response does not share
            // the state's own map.
            response.setLicenseProperties(new HashMap<>(currentState.getActiveProperties()));

            return response;
        }
    }

    /**
     * Returns the serial of the state picked by get(), or null when either the state or its
     * license is missing.
     */
    public String getLicenseSerial() {
        LicensingState licensingState = LicensingStateHolder.STATE.get();
        if (licensingState == null) return null;
        ProductLicense license = licensingState.getLicense();
        return (license != null)? license.getUuid() : null;
    }

    public boolean hasLicense() {
        LicensingState licensingState = LicensingStateHolder.STATE.get();
        if (licensingState == null) return false;
        return (licensingState.getLicense() != null);
    }

    public String getExpertLicensingReport() throws LicensingServiceException {
        return collectExpertLicensingReport.run();
    }

    /**
     * Assembles diagnostic data. The tenant state is copied under the lock, and the job and
     * allocation support data are gathered after the lock is released.
     */
    public SupportData getSupportData() {
        LicensingState stateCopy = null;
        synchronized (LicensingStateHolder.STATE) {
            LicensingState tenantState = LicensingStateHolder.STATE.get();
            if (tenantState!=null) {
                // copyOf takes a snapshot while locked, so later changes to the live state do not
                // alter the returned data.
                stateCopy = LicensingState.copyOf(tenantState);
            }
        }
        com.company.product.services.licensing.jobStatus.model.SupportData jobSupportData = licensingJobStatusService.getSupportData();
        com.company.product.services.licensing.allocation.model.SupportData lumSupportData =licensedUnitsManagementService.getSupportData();
        // The allocation support data is changed in place here, before it is put into the result.
        updateDescriptions(lumSupportData);
        return new SupportData(stateCopy,lumSupportData, jobSupportData);
    }

    /**
     * For every used host and every licensed unit identifier in the support data, asks the
     * LicensingIntegration of that identifier's hypervisor type to update its description. A null
     * host map or null usage info skips that part.
     */
    private void updateDescriptions(com.company.product.services.licensing.allocation.model.SupportData supportData) {
        IntegrationHolder<LicensingIntegration> integrationMap = integrationLocatorService.getIntegrations(LicensingIntegration.class);
        Map<String, UsedHostInfo> hostInfoMap = supportData.getHostToInfo();
        if (hostInfoMap != null) {
            for (UsedHostInfo usageHostInfo: hostInfoMap.values()) {
                LicensingIntegration integration = integrationMap.get(usageHostInfo.getIdentifier().getHvType());
                integration.updateDescription(usageHostInfo.getIdentifier());
            }
        }
        UsageInfo usageInfo = supportData.getUsageInfo();
        if (usageInfo != null) {
            List<LicensedUnitIdentifier> allIdentifiers = usageInfo.getAllLicensedUnitIdentifiers();
            for (LicensedUnitIdentifier lui: allIdentifiers) {
                LicensingIntegration integration = integrationMap.get(lui.getHvType());
                integration.updateDescription(lui);
            }
        }
    }


    /**
     * A job is offending only when a job status exists and reports the offending state; a job with
     * no status returns false.
     */
    public boolean isOffending(Job job) throws LicensingJobStatusServiceException {
        LicensingJobStatus status = licensingJobStatusService.getFor(job);
        return status!=null && status.isInOffendingState();
    }

    /**
     * Reports used units under the STATE lock. Cross-tenant totals are used only when tid is null
     * and the caller is the master tenant; otherwise each count comes from the per-tenant method
     * for tid. For example, the master passing null gets totals across all tenants, while the
     * master passing a tenant id gets only that tenant's figures.
     */
    public ResourceUsageSummaryResponse getResourceUsageSummary(@N String tid) {
        synchronized (LicensingStateHolder.STATE) {
            boolean isMasterTenant = tid == null && MultitenancyInfoService.isMasterTenant();
            // The socket counters for the tenant path take a second argument, which is passed as
            // null.
            int sockets = isMasterTenant ? licensedUnitsManagementService.getCountUsedUnitAcrossAllTenants(LICENSE_RESOURCE_TYPE.SOCKET) : licensedUnitsManagementService.getUsedSocketCount(tid, null);
            int vms = isMasterTenant ? licensedUnitsManagementService.getCountUsedUnitAcrossAllTenants(LICENSE_RESOURCE_TYPE.VM) : licensedUnitsManagementService.getUsedVmCount(tid);
            int socketsForRtr = isMasterTenant ? licensedUnitsManagementService.getCountUsedUnitAcrossAllTenants(LICENSE_RESOURCE_TYPE.SOCKET_FOR_RTR) : licensedUnitsManagementService.getUsedSocketCountForRtr(tid, null);
            int vmsForRtr = isMasterTenant ? licensedUnitsManagementService.getCountUsedUnitAcrossAllTenants(LICENSE_RESOURCE_TYPE.VM_FOR_RTR) : licensedUnitsManagementService.getUsedVmCountForRtr(tid);
            int ec2InstanceCount = isMasterTenant ? licensedUnitsManagementService.getCountUsedUnitAcrossAllTenants(LICENSE_RESOURCE_TYPE.EC2_INSTANCE) : licensedUnitsManagementService.getUsedEc2InstanceCount(tid);
            int physicalServerCount = isMasterTenant ? licensedUnitsManagementService.getCountUsedUnitAcrossAllTenants(LICENSE_RESOURCE_TYPE.PHYSICAL_SERVER) : licensedUnitsManagementService.getUsedPhysicalServerCount(tid);
            int physicalWorkstationCount = isMasterTenant ? licensedUnitsManagementService.getCountUsedUnitAcrossAllTenants(LICENSE_RESOURCE_TYPE.PHYSICAL_WORKSTATION) : licensedUnitsManagementService.getUsedPhysicalWorkstationCount(tid);
            int office365UserCount = isMasterTenant ? licensedUnitsManagementService.getCountUsedUnitAcrossAllTenants(LICENSE_RESOURCE_TYPE.OFFICE365) : licensedUnitsManagementService.getUsedOffice365UserCount(tid);
            int oracleDatabaseCount = isMasterTenant ? licensedUnitsManagementService.getCountUsedUnitAcrossAllTenants(LICENSE_RESOURCE_TYPE.ORACLE_DB) : licensedUnitsManagementService.getUsedOracleDatabaseCount(tid);
            int socketsForMonitoring = isMasterTenant ? licensedUnitsManagementService.getCountUsedUnitAcrossAllTenants(LICENSE_RESOURCE_TYPE.SOCKET_FOR_MONITORING) : licensedUnitsManagementService.getUsedSocketCountForMonitoring(tid, null);
            int vmsForMonitoring = isMasterTenant ? licensedUnitsManagementService.getCountUsedUnitAcrossAllTenants(LICENSE_RESOURCE_TYPE.VM_FOR_MONITORING) : licensedUnitsManagementService.getUsedVmCountForMonitoring(tid);
            long totalNasSize = isMasterTenant ? licensedUnitsManagementService.getUsedNasCountAcrossAllTenants() : licensedUnitsManagementService.getUsedNasCount(tid);

            return new ResourceUsageSummaryResponse(vms, sockets, ec2InstanceCount, physicalServerCount, physicalWorkstationCount,
                    office365UserCount, oracleDatabaseCount, totalNasSize, vmsForRtr, socketsForRtr, vmsForMonitoring, socketsForMonitoring);
        }
    }

    /**
     * Sums usage into one workload figure. VMs, EC2 instances, physical servers and Oracle
     * databases count one for one, while physical workstations and NAS size go through
     * LicensingUtils conversions first, with true passed to the NAS conversion.
     */
    public int getTotalUsedWorkloads(@N String tid) {
        ResourceUsageSummaryResponse usageInfo = getResourceUsageSummary(tid);
        int totalUsedWorkloads =
                usageInfo.getVms() + usageInfo.getEc2Instances() + usageInfo.getPhysicalServers() + usageInfo.getOracleDatabases() +
                        LicensingUtils.convertPhysicalWorkstationsToWorkloads(usageInfo.getPhysicalWorkstations()) +
                        LicensingUtils.convertNasToWorkloads(usageInfo.getTotalNasSize(), true);
        return totalUsedWorkloads;
    }


    /**
     * Per-tenant usage from getResourceUsage, which also receives excludedJobId, is combined with
     * the three host-info maps; those maps are requested without tid or excludedJobId.
     */
    public ResourceUsageDetailsResponse getResourceUsageDetails(@N String tid, @N Long excludedJobId) {
        synchronized (LicensingStateHolder.STATE) {
            ResourceUsageResponse usage = licensedUnitsManagementService.getResourceUsage(tid, excludedJobId);

            Map<String, Integer> usedHostsInfo = licensedUnitsManagementService.getUsedHostsInfo();
            Map<String, Integer> rtrUsedHostsInfo = licensedUnitsManagementService.getUsedHostsInfoForRtr();
            Map<String, Integer> monitoringUsedHostsInfo = licensedUnitsManagementService.getUsedHostsInfoForMonitoring();

            return new ResourceUsageDetailsResponse(usage.getUsedHosts(), usage.getUsedTenantHosts(), usage.getUsedVms(),
                    usage.getUsedEc2Instances(), usage.getUsedPhysicalServers(), usage.getUsedPhysicalWorkstations(),
                    usage.getUsedOffice365Users(), usage.getUsedOracleDatabases(), usage.getUsedTotalNasSize(), usedHostsInfo,
                    usage.getUsedHostsForRtr(), usage.getUsedTenantHostsForRtr(), usage.getUsedVmsForRtr(), rtrUsedHostsInfo,
                    usage.getUsedHostsForMonitoring(), usage.getUsedTenantHostsForMonitoring(), usage.getUsedVmsForMonitoring(), monitoringUsedHostsInfo);
        }
    }

    /**
     * Installs the license stored for trying full functionality. Only after a successful install
     * is the stored content cleared and the flag setting set to "true", so a failed install leaves
     * the stored content in place. Every failure, including the missing-license case, ends up
     * wrapped in LicensingServiceException.
     */
    public void tryFullFunctionality() throws LicensingServiceException {
        try {
            ProductLicense productLicense = getSecondLicense();
            if (productLicense == null) {
                throw new LicensingServiceException(Lang.get("services.licensing.try.full.functionality.no.license"));
            }
            installLicenseOperation.run(productLicense);
            // setValueSilent is used for clearing the content, while the flag is written with
            // setValue.
            settingsService.setValueSilent("system.licensing.try.full.license.content", null);
            settingsService.setValue("system.licensing.try.full.license.flag", Boolean.TRUE.toString());
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

    /**
     * Reads the stored license setting, encodes it as UTF-8 bytes, Base64-decodes them and
     * deserializes the result into a license. A missing setting yields null.
     */
    private ProductLicense getSecondLicense() throws Exception {
        String license = settingsService.getValue("system.licensing.try.full.license.content");
        if (license == null) return null;
        byte[] bytes = license.getBytes(StandardCharsets.UTF_8);
        return licenseService.deserialize(Base64.decodeBase64(bytes));
    }

    /**
     * One-time trial activation. It refuses when isTryAllFeaturesActivated is true, then looks for
     * an inactive trial license in the database first and in settings second, installs it, and
     * records the product's short version as the marker of use.
     */
    public void tryAllFeatures() throws LicensingServiceException, SettingServiceException {
        if (isTryAllFeaturesActivated()) throw new LicensingServiceException(Lang.get("services.licensing.try.all.features.used"));

        try {
            Optional<ProductLicense> inactiveTrialLicense = licenseService.getInactiveTrialProductLicenseFromDatabase();
            // If neither source has a license, the exception thrown here is caught by the catch
            // below and wrapped again.
            if (!inactiveTrialLicense.isPresent()) {
                Optional<ProductLicense> inactiveTrialLicenseOptional = getTrialProductLicenseFromSettingDatabase();
                if (!inactiveTrialLicenseOptional.isPresent())
                    throw new LicensingServiceException(Lang.get("services.licensing.try.all.features.no.license"));
                else {
                    inactiveTrialLicense = inactiveTrialLicenseOptional;
                }
            }
            // Installed with skipCheckAllocation false and allowTrialLicenseReinstall true, so a
            // trial license that was already installed can be installed again.
            installProductLicense(inactiveTrialLicense.get(), false, true);
            String productVersion = VersionService.getProductVersion().getShortVersion();
            // Written only after the install succeeds, so a failed install does not use up the
            // one-time trial.
            settingsService.setValue("system.licensing.try.all.features.version", productVersion);

        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

    /**
     * Same decoding as getSecondLicense, using the try-all-features content setting; a missing
     * setting gives Optional.empty().
     */
    Optional<ProductLicense> getTrialProductLicenseFromSettingDatabase() throws SettingServiceException, LicensingApiServiceException {
        String license = settingsService.getValue("system.licensing.try.all.features.content");
        if (license == null) return Optional.empty();
        byte[] bytes = license.getBytes(StandardCharsets.UTF_8);
        ProductLicense productLicense = licenseService.deserialize(Base64.decodeBase64(bytes));
        return Optional.of(productLicense);
    }

    /**
     * Activated means a version was recorded and VersionComparator.compare of the current short
     * version against it, with argument 2, returns 0. An empty or missing record is never
     * activated.
     */
    public boolean isTryAllFeaturesActivated() throws SettingServiceException {
        String productVersion = getProductVersion().getShortVersion();
        String tryAllFeatureVersionUsed = settingsService.getValue("system.licensing.try.all.features.version");
        return !StringUtils.isEmpty(tryAllFeatureVersionUsed) && VersionComparator.compare(productVersion, tryAllFeatureVersionUsed, 2) == 0;
    }

    ProductVersion getProductVersion() {
        return VersionService.getProductVersion();
    }

    /**
     * Queues the all-tenant job compliance scan as a system task so the caller does not wait for
     * it.
     */
    public void runCheckAllJobsForAllEnabledTenants() {
        taskExecutorService.queue(Lang.get("services.licensing.task.all.check.all.tenants.job"), BasicAccountInfo.createSystem(), (factory) -> {
            checkAllJobsLicenseComplianceForAllEnabledTenants();
        });
    }

    /**
     * For each enabled local tenant, the master included, runs the job check and a synchronous
     * monitoring check as system in that tenant. Both are passed the shared STATE holder, and the
     * tenant context set by RunAsClosure selects the tenant.
     */
    public void checkAllJobsLicenseComplianceForAllEnabledTenants() {
        for (String tid : multitenancyInfoService.getEnabledLocalTenantsWithMaster().keySet()) {
            new RunAsClosure() {
                @Override public <T> T execute() throws Exception {
                    checkAllJobsForLicenseComplianceOperation.run(LicensingStateHolder.STATE);
                    checkMonitoringLicenseCompliance(false);
                    return null;
                }
            }.runAsSystemNoException(tid);
        }
    }

    /**
     * Iterates getEnabledLocalTenants, not the WithMaster set used by the compliance loops.
     */
    public void updateLimitedModeForAllEnabledTenants() {
        for (String tid : multitenancyInfoService.getEnabledLocalTenants().keySet()) {
            new RunAsClosure() {
                @Override public <T> T execute() throws Exception {
                    // Limited-mode properties are updated before the checks run, so the job and
                    // monitoring checks see the new mode.
                    LicensingStateHolder.STATE.get().updateLimitedModeProps(true);
                    checkAllJobsForLicenseComplianceOperation.run(LicensingStateHolder.STATE);
                    checkMonitoringLicenseCompliance(false);
                    return null;
                }
            }.runAsSystemNoException(tid);
        }
    }

    /**
     * Queued variant for the caller's tenant context. A LicensingServiceException from the job
     * check is logged, and in that case the monitoring check in the same try does not run.
     */
    public void runCheckAllLicenseCompliance() {
        taskExecutorService.queue(Lang.get("services.licensing.task.all.check"), BasicAccountInfo.createSystem(), (factory) -> {
            try {
                checkAllJobsForLicenseComplianceOperation.run(LicensingStateHolder.STATE);
                checkMonitoringLicenseCompliance(false);
            } catch (LicensingServiceException e) {
                alerter.error(e);
            }
        });
    }

    public void checkAllJobsLicenseCompliance() throws LicensingServiceException {
        checkAllJobsForLicenseComplianceOperation.run(LicensingStateHolder.STATE);
    }

    public void checkAndUpdateJobUsage(Long jobId) throws LicensingServiceException {
        checkJobForLicenseComplianceOperation.checkAndUpdateJobUsage(jobId, LicensingStateHolder.STATE);
    }

    /**
     * The single-job update and the full rescan sit in separate try blocks, so a failure in the
     * first is logged and the full job and monitoring check still runs.
     */
    public void checkJobLicenseCompliance(Long jobId) {
        taskExecutorService.queue(Lang.get("services.licensing.task.job.check"), BasicAccountInfo.createSystem(), (factory) -> {
            try {
                checkAndUpdateJobUsage(jobId);
            } catch (LicensingServiceException e) {
                alerter.error(e);
            }

            try {
                checkAllJobsLicenseCompliance();
                checkMonitoringLicenseCompliance(false);
            } catch (LicensingServiceException e) {
                alerter.error(e);
            }
        });
    }

    public void accountElapsedTime(long elapsedNanos) {
        accountElapsedTimeOperation.run(elapsedNanos);
    }

    /**
     * The counter is read from the hive store, under the STATE lock, rather than from the
     * in-memory state; every failure is wrapped.
     */
    public int getRestoreCounter() throws LicensingServiceException {
        try {
            synchronized (LicensingStateHolder.STATE) {
                HiveLicensingState hiveState = hive.load();
                return hiveState.getRestoreCounter();
            }
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

    /**
     * Writes the counter into the state picked by get() and persists it. With no state loaded it
     * silently does nothing.
     */
    public void setRestoreCounter(int counter) throws LicensingServiceException {
        try {
            synchronized (LicensingStateHolder.STATE) {
                LicensingState licensingState = LicensingStateHolder.STATE.get();
                if (licensingState == null) return;
                licensingState.updateRestoreCounter(counter);
                persistState(licensingState);
            }
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

    /**
     * Increments from the hive's stored value, not the in-memory one. A negative stored value is
     * left unchanged, so for example -1 stays -1, while 2 becomes 3 and is persisted.
     */
    void increaseRestoreCounter() throws LicensingServiceException {
        try {
            synchronized (LicensingStateHolder.STATE) {
                LicensingState licensingState = LicensingStateHolder.STATE.get();
                if (licensingState == null) return;
                HiveLicensingState hiveState = hive.load();
                int counter = hiveState.getRestoreCounter();
                if (counter < 0) return;
                counter++;
                licensingState.updateRestoreCounter(counter);
                persistState(licensingState);
            }
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

    /**
     * A missing license limit means no limit, so the result is false. Otherwise the limit is
     * reached once the counter is at or above it: with limit 3, counter 3 returns true and counter
     * 2 returns false.
     */
    public boolean isRestoreLimitReached() throws LicensingServiceException {
        Integer restoreLimit = getRestoreLimit();
        int counter = getRestoreCounter();
        return (restoreLimit == null) ? false : (counter >= restoreLimit);
    }

    /**
     * The limit is read as a String property of the active license and parsed with
     * Integer.valueOf. A missing license or missing property gives null, and a parse failure is
     * wrapped in LicensingServiceException.
     */
    public Integer getRestoreLimit() throws LicensingServiceException {
        try {
            ProductLicense activeLicense = licenseService.getActiveProductLicense();
            String restoreSystemLimitStr = (activeLicense == null) ? null : (String) activeLicense.getProperties().get(PROPERTY.SELF_BACKUP_RESTORE_LIMIT.toString());
            Integer restoreLimit = restoreSystemLimitStr == null ? null : Integer.valueOf(restoreSystemLimitStr);
            return restoreLimit;
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

    /**
     * Always saves through licensingStatusService, but writes to the hive only for an installed
     * license in the master tenant, so tenant counters are not kept in the hive. Errors go to the
     * alerter and are not rethrown, so callers never see persistence failures.
     */
    private void persistState(LicensingState licensingState) {
        try {
            licensingStatusService.saveState(licensingState);
            if (licensingState.hasLicenseInstalled() && MultitenancyInfoService.isMasterTenant()) {
                hive.save(licensingState);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    public void removeAllocatedUnits(final String tid) {
        licensedUnitsManagementService.removeAllocatedUnits(tid);
    }

    /**
     * With async true the check is queued and its errors are only logged; with false it runs in
     * the caller's thread and throws LicensingServiceException.
     */
    public void checkMonitoringLicenseCompliance(final boolean async) throws LicensingServiceException {
        if (async) {
            taskExecutorService.queue(Lang.get("services.licensing.task.monitoring.check"), BasicAccountInfo.createSystem(), (factory) -> {
                try {
                    checkMonitoringLicenseComplianceInternal();
                } catch (LicensingServiceException e) {
                    alerter.error(e);
                }
            });
        } else {
            checkMonitoringLicenseComplianceInternal();
        }
    }

    public void runCheckMonitoringForAllEnabledTenants() {
        taskExecutorService.queue(Lang.get("services.licensing.task.all.check.all.tenants.monitoring"), BasicAccountInfo.createSystem(), (factory) ->
            checkMonitoringLicenseComplianceForAllEnabledTenants());
    }

    /**
     * Runs the monitoring check as system in each enabled local tenant, the master included.
     */
    private void checkMonitoringLicenseComplianceForAllEnabledTenants() {
        for (String tid : multitenancyInfoService.getEnabledLocalTenantsWithMaster().keySet()) {
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    checkMonitoringLicenseComplianceInternal();
                    return null;
                }
            }.runAsSystemNoException(tid);
        }
    }

    /**
     * With no state loaded it returns early, and then the done message is not logged. Monitoring
     * states are reset before usage is recomputed, both inside one lock, so no reader sees the
     * reset states without the recomputed usage. The done message reports the whole seconds
     * elapsed since the start timestamp.
     */
    private void checkMonitoringLicenseComplianceInternal() throws LicensingServiceException {
        try {
            DateTime dateTime = DatetimeUtils.getCurrentDatetime();
            alerter.l7info("services.licensing.scan.monitoring.start");
            synchronized (LicensingStateHolder.STATE) {
                if (LicensingStateHolder.STATE.get() == null) {
                    return;
                }

                licensedUnitsManagementService.resetAllMonitoringStates();

                checkMonitoringForLicenseComplianceOperation.updateMonitoringUsage();
            }
            alerter.l7info("services.licensing.scan.monitoring.done", Seconds.secondsBetween(dateTime, DatetimeUtils.getCurrentDatetime()).getSeconds());
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

    /**
     * Builds the request from the state picked by get() while holding the lock, then calls the
     * hypervisor integration after releasing it. It returns null when no state is loaded or when
     * the integration throws, in which case the error is logged.
     */
    public CheckLimitedMonitoringItemUsageResponse checkValidLimitedMonitoringItemUsages(List<String> vids, HvType hvType) {
        try {
            CheckLimitedMonitoringItemUsageRequest request;
            synchronized (LicensingStateHolder.STATE) {
                LicensingState licensingState = LicensingStateHolder.STATE.get();
                if (licensingState == null) return null;

                // the global socket limit is taken from the master tenant's state
                Integer globalSocketLimit = (Integer) LicensingStateHolder.STATE.getMaster().getProperty(PROPERTY.SOCKET_COUNT, null);

                request = new CheckLimitedMonitoringItemUsageRequest()
                        .setVmVids(vids)
                        .setWorkloadLicense(licensingState.isWorkloadLicense())
                        .setSocketLimit(licensingState.getLicenseSocketLimitValue())
                        .setVmLimit(licensingState.getLicenseVmLimitValue())
                        .setGlobalSocketLimit(globalSocketLimit)
                        .setLimitMode(licensingState.getLicenseUnitLimitType());
            }

            return integrationLocatorService.getIntegrations(LicensingIntegration.class).get(hvType).checkValidLimitedMonitoringItemUsages(request);
        } catch (LicensingIntegrationException e) {
            alerter.error(e);
            return null;
        }
    }

    /**
     * Taken from the master state under the STATE lock, so every tenant gets the same answer.
     */
    public boolean isWorkloadLicense() {
        synchronized (LicensingStateHolder.STATE) {
            return LicensingStateHolder.STATE.getMaster().isWorkloadLicense();
        }
    }

    /**
     * Falls back to LIMIT_MODE.SOCKET when no master state is loaded.
     */
    public LIMIT_MODE getLicensingMode() {
        synchronized (LicensingStateHolder.STATE) {
            LicensingState licensingState = LicensingStateHolder.STATE.getMaster();
            if (licensingState != null) return licensingState.getLicenseUnitLimitType();
            else return LicensingConstants.LIMIT_MODE.SOCKET;
        }
    }

    /**
     * Returns the master's license type only if a license is installed; otherwise it reports
     * TRIAL.
     */
    public TYPE getLicenseType() {
        synchronized (LicensingStateHolder.STATE) {
            LicensingState currentState = LicensingStateHolder.STATE.getMaster();
            boolean installed = currentState.hasLicenseInstalled();
            if (installed) {
                return currentState.getLicenseType();
            }
        }
        return TYPE.TRIAL;
    }
}
