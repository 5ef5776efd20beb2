/*
 * Exposes licensing operations through the remoting API: reading license state, usage and reports,
 * installing licenses, switching trial modes and recording EULA agreement and last-viewed time.
 * Each method checks permissions through its annotations, delegates to LicensingService or
 * SettingsService, and wraps any failure in LicensingManagementException so callers see one
 * exception type. Read paths turn service responses into DTOs, either inline or through
 * LicensingDtoService. Settings writes go through string keys, and values are stored as strings.
 */
package com.company.product.services.licensing.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.licensing.LicensingManagement;
import com.company.product.api.services.licensing.LicensingManagementException;
import com.company.product.api.services.licensing.dto.LicenseInfoDto;
import com.company.product.api.services.licensing.dto.LicensedResourceUsageDto;
import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.call.ExtendedLicenseInfoResponse;
import com.company.product.services.licensing.core.call.InstallLicenseRequest;
import com.company.product.services.licensing.core.call.LicenseInfoResponse;
import com.company.product.services.licensing.core.call.ResourceUsageDetailsResponse;
import com.company.product.services.licensing.core.call.ResourceUsageSummaryResponse;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.utils.HashUtils;
import com.company.product.utils.ValidationUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * The class implements LicensingManagement, which is also the type named by RemotingApiAction.
 */
@Service
@RemotingApiAction(LicensingManagement.class)
public class LicensingFacade implements LicensingManagement {

    /**
     * Source of all license and usage data, and the target of install and trial actions.
     */
    @Autowired
    private LicensingService licensingService;

    @Autowired
    private LicensingDtoService licensingDtoService;

    /**
     * Settings store used for the EULA flags and the last-viewed timestamp.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * The property name arrives as a string and is turned into a LicensingConstants.PROPERTY
     * before the service decides. The default value is passed through unchanged.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_LICENSE_INFO")
    public boolean canDo(String property, boolean defaultValue) {
        return licensingService.canDo(
                DtoHelperService.convertTo(LicensingConstants.PROPERTY.class, property),
                defaultValue);
    }

    /**
     * Builds the snapshot from two separate service reads: basic license info first, then extended
     * allocation info. Every Throwable, Errors included, comes back as
     * LicensingManagementException.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_VIEW_LICENSE_INFO", "PERMISSION_USE_2FA_DURING_LOGIN"})
    public LicensingStateDto getStateSnapshot() throws LicensingManagementException {
        try {
            LicensingStateDto response = new LicensingStateDto();

            LicenseInfoResponse licenseInfo = licensingService.getLicenseInfo();
            // the identifier is a salted SHA-512 hash of the serial
            String salt = "SALT_PLACEHOLDER";
            // The serial is used only as input to the hash, so the raw serial is never set on this
            // DTO. The same salt and serial always give the same identifier.
            response
                    .setInstalled(licenseInfo.isInstalled())
                    .setIdentifier(HashUtils.calculate(salt + licenseInfo.getSerial(), HashUtils.TYPE.SHA512))
                    .setExpiresIn(licenseInfo.getExpiresIn())
                    .setGracePeriodEndsIn(licenseInfo.getGracePeriodEndsIn())
                    .setHasExpiration(licenseInfo.isHasExpiration())
                    .setHasMaintenanceEnd(licenseInfo.isHasMaintenanceEnd())
                    .setMaintenanceEndsIn(licenseInfo.getMaintenanceEndsIn())
                    .setPerpetualWithSubscriptionLimitedMode(licenseInfo.isPerpetualWithSubscriptionLimitedMode())
                    .setLimitedMode(licenseInfo.isLimitedMode())
                    .setType(DtoHelperService.convertTo(LicensingConstants.TYPE.class, licenseInfo.getType()));

            // Allocated unit totals and global socket limits come from the extended info and are
            // kept separate from the usage counts returned by getResourceUsageInfo.
            ExtendedLicenseInfoResponse info = licensingService.getExtendedLicenseInfo();
            response
                    .setAllocated(info.getTotalAllocatedUnits())
                    .setAllocatedEc2Instances(info.getTotalAllocatedEc2InstanceUnits())
                    .setAllocatedPhysicalServers(info.getTotalAllocatedPhysicalServerUnits())
                    .setAllocatedPhysicalWorkstations(info.getTotalAllocatedPhysicalWorkstationUnits())
                    .setAllocatedOffice365Users(info.getTotalAllocatedOffice365UserUnits())
                    .setAllocatedOracleDatabases(info.getTotalAllocatedOracleDatabaseUnits())
                    .setAllocatedTotalNasSize(info.getTotalAllocatedNasSizeUnits())
                    .setGlobalSocketLimit(info.getGlobalSocketLimit())
                    .setGlobalSocketLimitForRtr(info.getGlobalSocketLimitForRtr())
                    .setAllocatedForRtr(info.getTotalAllocatedUnitsForRtr())
                    .setGlobalSocketLimitForMonitoring(info.getGlobalSocketLimitForMonitoring())
                    .setAllocatedForMonitoring(info.getTotalAllocatedUnitsForMonitoring());
            // When the service returns no properties, setProperties is never called and the DTO
            // keeps whatever default it has.
            if (info.getLicenseProperties() != null) {
                Map<LicensingConstants.PROPERTY, String> properties = new HashMap<>(info.getLicenseProperties().size());
                // The entry is raw, so each key is cast to PROPERTY (a key of another type throws
                // ClassCastException, which is then wrapped). Each value becomes its toString
                // form, and a null value stays null.
                for (Map.Entry me: info.getLicenseProperties().entrySet()) {
                    properties.put(
                            (LicensingConstants.PROPERTY) me.getKey(),
                            me.getValue() == null ? null : me.getValue().toString()
                    );
                }

                // Keys are turned from enum constants into their names, so the client gets a map
                // from string to string.
                response.setProperties(convertLicenseProperties(properties));
            }

            return response;
        } catch (Throwable t) {
            throw new LicensingManagementException(t);
        }
    }

    /**
     * There is no Secured annotation here. The agreed flag is written only when the must-agree
     * setting is true, and that setting defaults to false when it is absent, so otherwise this
     * call does nothing.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    public void agreeToEula() throws LicensingManagementException {
        boolean mustAgree = settingsService.getBooleanValue("system.licensing.eula.must.agree", false);
        if (mustAgree) {
            try {
                settingsService.setValue("system.licensing.eula.agreed", Boolean.TRUE.toString());
            } catch (Exception e) {
                throw new LicensingManagementException(e);
            }
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_LICENSE_INFO")
    public LicensedResourceUsageDto getResourceUsageInfo(@N Long excludedJobId) throws LicensingManagementException {
        // Validation runs outside the try, so its exception reaches the caller unwrapped. Null is
        // accepted, and any non-null value must pass the id check.
        ValidationUtils.assertNullOrValidId(excludedJobId, "common.error.empty.value", new Object[]{"excludedJobId"});
        try {
            // The first argument is always null, and excludedJobId is passed unchanged as the
            // second.
            ResourceUsageDetailsResponse res = licensingService.getResourceUsageDetails(null, excludedJobId);
            // The constructor takes its arguments by position, in groups: general usage, then RTR
            // usage, then monitoring usage. Reordering the getters would silently put values into
            // the wrong fields.
            return new LicensedResourceUsageDto(
                    res.getUsedHosts(), res.getUsedTenantHosts(), res.getUsedHostsTotalInfo(), res.getUsedVms(), res.getUsedEc2Instances(),
                    res.getUsedPhysicalServers(), res.getUsedPhysicalWorkstations(), res.getUsedOffice365Users(), res.getUsedOracleDatabases(), res.getUsedTotalNasSize(),
                    res.getUsedHostsForRtr(), res.getUsedTenantHostsForRtr(), res.getUsedVmsForRtr(), res.getUsedHostsTotalInfoForRtr(),
                    res.getUsedHostsForMonitoring(), res.getUsedTenantHostsForMonitoring(), res.getUsedVmsForMonitoring(), res.getUsedHostsTotalInfoForMonitoring()
            );
        } catch (Throwable t) {
            throw new LicensingManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_LICENSE")
    public LicenseInfoDto getLicenseInfo() throws LicensingManagementException {
        try {
            LicenseInfoResponse licenseInfo = licensingService.getLicenseInfo();
            // License info and usage summary come from two separate calls and are then merged into
            // one DTO by LicensingDtoService.
            ResourceUsageSummaryResponse usageInfo = licensingService.getResourceUsageSummary(null);
            return licensingDtoService.toDto(licenseInfo, usageInfo);
        } catch (Throwable t) {
            throw new LicensingManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_LICENSE")
    public void updateLastViewed() throws LicensingManagementException {
        try {
            // Stores the current time as epoch milliseconds in decimal text, for example 1000 ms
            // past the epoch is stored as "1000".
            settingsService.setValue("system.licensing.last.viewed.time", String.valueOf(DateTime.now().getMillis()));
        } catch (Throwable t) {
            throw new LicensingManagementException(t);
        }
    }

    /**
     * Tenants cannot call this, and the body runs as the master tenant.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @RunAsMasterTenant
    @Secured("PERMISSION_MANAGE_LICENSE")
    public void installLicense(File file, boolean async) throws LicensingManagementException {
        // A null file is rejected before any request is built, and this rejection is not wrapped.
        ValidationUtils.assertNotNull(file, "common.error.empty.value", new Object[]{"file"});
        try {
            // The cast is needed because the last chained setter's declared return type is not
            // InstallLicenseRequest. The request asks the service to remove the uploaded file when
            // it is done, and async is passed through as given.
            final InstallLicenseRequest request = (InstallLicenseRequest) new InstallLicenseRequest()
                    .setLicenseFile(file)
                    .setRemoveFileWhenDone(true)
                    .setAsync(async);
            licensingService.installLicense(request);
        } catch (Throwable t) {
            throw new LicensingManagementException(t);
        }
    }

    /**
     * Restricted to the master tenant and the manage-license permission, and all work is delegated
     * to the service.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @RunAsMasterTenant
    @Secured("PERMISSION_MANAGE_LICENSE")
    public void tryFullFunctionality() throws LicensingManagementException {
        try {
            licensingService.tryFullFunctionality();
        } catch (Throwable t) {
            throw new LicensingManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @RunAsMasterTenant
    @Secured("PERMISSION_MANAGE_LICENSE")
    public void tryAllFeatures() throws LicensingManagementException {
        try {
            licensingService.tryAllFeatures();
        } catch (Throwable t) {
            throw new LicensingManagementException(t);
        }
    }

    /**
     * A read that needs the same manage permission and master-tenant context as the actions that
     * change trial state.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @RunAsMasterTenant
    @Secured("PERMISSION_MANAGE_LICENSE")
    public boolean isTryAllFeaturesActivated() throws LicensingManagementException {
        try {
            return licensingService.isTryAllFeaturesActivated();
        } catch (Throwable t) {
            throw new LicensingManagementException(t);
        }
    }

    /**
     * Both listed permissions are named in the Secured annotation, and the report string is
     * returned as the service builds it.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @RunAsMasterTenant
    @Secured({"PERMISSION_MANAGE_LICENSE", "PERMISSION_MANAGE_EXPERT_SETTINGS"})
    public String getExpertLicensingReport() throws LicensingManagementException {
        try {
            return licensingService.getExpertLicensingReport();
        } catch (Throwable t) {
            throw new LicensingManagementException(t);
        }
    }

    /**
     * Turns enum-keyed properties into string keys by calling name() on each key. For example, one
     * entry mapping a constant to "5" becomes an entry mapping that constant's name to "5".
     * Values, null ones included, are copied as they are.
     */
    private Map<String, String> convertLicenseProperties(Map<LicensingConstants.PROPERTY, String> properties) {
        Map<String, String> map;
        if (properties == null || properties.isEmpty()) {
            // A null or empty input gives Collections.emptyMap(), which cannot be modified.
            map = Collections.emptyMap();
        } else {
            // The map is pre-sized to the number of entries because exactly one entry is added for
            // each property.
            map = new HashMap<>(properties.size());

            for (Map.Entry<LicensingConstants.PROPERTY, String> property : properties.entrySet()) {
                map.put(
                        property.getKey().name(),
                        property.getValue()
                );
            }
        }
        return map;
    }
}
