/*
 * Exposes a set of remote API calls, each normally guarded by a Spring Security authority, that
 * hand off to the branding, time zone, format, auto-update, external database, licensing and
 * backup services and turn their internal results into API DTOs. The methods are independent of
 * one another and share no state beyond the injected collaborators, so they can be called in any
 * order. Most return the collaborator's value unchanged, while the license and usage calls copy
 * fields one by one into DTOs and wrap any Throwable in MspManagementException. getUsageInfo is
 * the only call that merges several sources: license info, current usage, available resources and
 * backup storage.
 */
package com.company.product.services.msp.standalone.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.licensing.dto.LicenseInfoDto;
import com.company.product.api.services.licensing.dto.RemoteTenantUsageDto;
import com.company.product.api.services.licensing.dto.ResourceUsageSummaryInfo;
import com.company.product.api.services.licensing.dto.SecondLicenseInfoDto;
import com.company.product.api.services.msp.MspManagementException;
import com.company.product.api.services.msp.dto.SystemFormatsInfoDto;
import com.company.product.api.services.msp.standalone.STPreLoadManagement;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.autoupdate.core.AutoUpdateService;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.CollectTenantUsageBackupRepositoriesResponse;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.branding.core.BrandingService;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.externaldatabase.core.ExternalDatabaseService;
import com.company.product.services.i18n.core.SystemFormatsResolver;
import com.company.product.services.i18n.core.TimezoneManagementService;
import com.company.product.services.i18n.core.model.SystemFormatsInfo;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.call.LicenseInfoResponse;
import com.company.product.services.licensing.core.call.ResourceUsageSummaryResponse;
import com.company.product.services.licensing.facade.LicensingDtoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(
    value = STPreLoadManagement.class
)
public class STPreLoadFacade implements STPreLoadManagement {

    /**
     * Collaborators are field-injected by Spring and only read afterwards; each is used by the one
     * or two methods that need it.
     */
    @Autowired
    private BrandingResolver brandingResolver;

    @Autowired
    private TimezoneManagementService timezoneManagementService;

    @Autowired
    private SystemFormatsResolver systemFormatsResolver;

    @Autowired
    private AutoUpdateService autoUpdateService;

    @Autowired
    private ExternalDatabaseService externalDatabaseService;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private LicensingDtoService licensingDtoService;

    @Autowired
    private BackupService backupService;
    @Autowired
    private BrandingService brandingService;

    /**
     * Has no body, so the only effect of a call is the PERMISSION_USER check; a normal return
     * tells the caller that its session and authority are accepted.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_USER"})
    @Override
    public void ping() {
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_VIEW_BRANDING"})
    @Override
    public String getFullProductName() {
        // The flag is fixed at false for every caller, and the resolver's string is returned
        // unchanged.
        return brandingResolver.getFullProductName(false);
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_USER"})
    @Override
    public String getRawTimezoneList() {
        // The list and the default below come straight from the time zone service with no
        // conversion, so their format is whatever that service produces.
        return timezoneManagementService.getRawTimezoneList();
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_USER"})
    @Override
    public String getDefaultTimezone() {
        return timezoneManagementService.getDefaultTimezone();
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_USER"})
    @Override
    public SystemFormatsInfoDto getSystemFormatsInfo() {
        // Each internal format value is mapped through DtoHelperService.convertTo into the
        // matching ApiConstants type; only the default time zone is copied as is.
        SystemFormatsInfo systemFormatsInfo = systemFormatsResolver.getSystemFormatsInfo();
        return new SystemFormatsInfoDto()
                .setClockFormat(DtoHelperService.convertTo(ApiConstants.CLOCK_FORMAT.class, systemFormatsInfo.getClockFormat()))
                .setDecimalSymbol(DtoHelperService.convertTo(ApiConstants.DECIMAL_SYMBOL.class, systemFormatsInfo.getDecimalSymbol()))
                .setLongDateFormat(DtoHelperService.convertTo(ApiConstants.LONG_DATE_FORMAT.class, systemFormatsInfo.getLongDateFormat()))
                .setShortDateFormat(DtoHelperService.convertTo(ApiConstants.SHORT_DATE_FORMAT.class, systemFormatsInfo.getShortDateFormat()))
                .setFirstDayOfWeek(DtoHelperService.convertTo(ApiConstants.FIRST_DAY_OF_WEEK.class, systemFormatsInfo.getFirstDayOfWeek()))
                .setDefaultTimezone(systemFormatsInfo.getDefaultTimezone());
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_PRODUCT_AUTO_UPDATE"})
    @Override
    public boolean isSupportCurrentOS() {
        return autoUpdateService.isSupportCurrentOS();
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_VIEW_EXTERNAL_DATABASE"})
    @Override
    public boolean isUseExternalDatabase() {
        // The API name isUseExternalDatabase maps to the service's isExternalDatabaseUsed; the
        // boolean is passed through unchanged.
        return externalDatabaseService.isExternalDatabaseUsed();
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_VIEW_LICENSE"})
    @Override
    public SecondLicenseInfoDto getSecondLicenseInfo() throws MspManagementException {
        // Catching Throwable means every failure, Errors included, reaches the caller as a
        // MspManagementException with the original as its cause.
        try {
            LicenseInfoResponse secondLicenseInfo = licensingService.getSecondLicenseInfo();
            // A missing second license yields null rather than a DTO with installed set to false,
            // so callers must check for null before reading fields.
            if (secondLicenseInfo == null) {
                return null;
            }
            return new SecondLicenseInfoDto()
                    .setInstalled(secondLicenseInfo.isInstalled())
                    .setHasExpiration(secondLicenseInfo.isHasExpiration())
                    .setExpiresIn(secondLicenseInfo.getExpiresIn())
                    .setHasMaintenanceEnd(secondLicenseInfo.isHasMaintenanceEnd())
                    .setMaintenanceEndsIn(secondLicenseInfo.getMaintenanceEndsIn())
                    .setMaintenanceEndDate(secondLicenseInfo.getMaintenanceEndDate())
                    .setLimitedMode(secondLicenseInfo.isLimitedMode())
                    .setPerpetualWithSubscriptionLimitedMode(secondLicenseInfo.isPerpetualWithSubscriptionLimitedMode());
        } catch (Throwable e) {
            throw new MspManagementException(e);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_LICENSE")
    @Override
    public ResourceUsageSummaryInfo getResourceUsageSummary(String tid) {
        // Unlike the other licensing calls, this method declares no checked exception, so any
        // failure from the licensing service reaches the caller unwrapped; tid is passed through
        // unchanged, and getUsageInfo calls the same service method with null.
        ResourceUsageSummaryResponse resourceUsageSummary = licensingService.getResourceUsageSummary(tid);

        return new ResourceUsageSummaryInfo()
                .setVms(resourceUsageSummary.getVms())
                .setSockets(resourceUsageSummary.getSockets())
                .setEc2Instances(resourceUsageSummary.getEc2Instances())
                .setPhysicalServers(resourceUsageSummary.getPhysicalServers())
                .setPhysicalWorkstations(resourceUsageSummary.getPhysicalWorkstations())
                .setOffice365Users(resourceUsageSummary.getOffice365Users())
                .setOracleDatabases(resourceUsageSummary.getOracleDatabases())
                .setTotalNasSize(resourceUsageSummary.getTotalNasSize());
    }

    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_LICENSE")
    @Override
    public RemoteTenantUsageDto getUsageInfo() throws MspManagementException {
        try {
            // License info, current usage and available resources are read as three separate
            // calls, so the numbers come from separate reads rather than one combined query.
            LicenseInfoResponse licenseInfo = licensingService.getLicenseInfo();
            ResourceUsageSummaryResponse usageInfo = licensingService.getResourceUsageSummary(null);
            ResourceUsageSummaryResponse availableResource = licensingService.getAvailableResource();

            // The license DTO is built from both the license and the current usage, so usage
            // counts travel inside the license DTO rather than as separate fields.
            LicenseInfoDto licenseInfoDto = licensingDtoService.toDto(licenseInfo, usageInfo);
            // Backup storage figures come from the backup service, not from licensing, and only
            // the used and allocated values are copied.
            CollectTenantUsageBackupRepositoriesResponse backupUsage = backupService.collectRemoteTenantUsageStatistic();
            RemoteTenantUsageDto remoteTenantUsageDto = new RemoteTenantUsageDto()
                    .setLicenseInfoDto(licenseInfoDto)
                    .setUsedBackupStorage(backupUsage.getUsedBackupStorage())
                    .setAllocatedBackupStorage(backupUsage.getAllocatedBackupStorage());
            // Available-resource counts are added after construction because the helper changes
            // the DTO in place and returns nothing.
            convertAvailableLicense(remoteTenantUsageDto, availableResource);
            return remoteTenantUsageDto;
        } catch (Throwable e) {
            throw new MspManagementException(e);
        }
    }

    @RemotingApiMethod
    @Override
    public byte[] getImageByPath(String path) throws MspManagementException {
        try {
            return brandingService.getImageByPath(path);
        } catch (Throwable e) {
            throw new MspManagementException(e);
        }
    }

    /**
     * Copies twelve counts into the Available-prefixed fields, including the RTR and monitoring
     * variants that ResourceUsageSummaryInfo does not carry; the setters return the DTO, which is
     * what lets them chain.
     */
    private void convertAvailableLicense(RemoteTenantUsageDto usageInfo, ResourceUsageSummaryResponse availableResource) {
        usageInfo.setAvailableSockets(availableResource.getSockets())
                .setAvailableVMs(availableResource.getVms())
                .setAvailableSocketsForRtr(availableResource.getSocketsForRtr())
                .setAvailableVMsForRtr(availableResource.getVmsForRtr())
                .setAvailableEc2Instances(availableResource.getEc2Instances())
                .setAvailablePhysicalServers(availableResource.getPhysicalServers())
                .setAvailablePhysicalWorkstations(availableResource.getPhysicalWorkstations())
                .setAvailableOffice365Users(availableResource.getOffice365Users())
                .setAvailableOracleDatabases(availableResource.getOracleDatabases())
                .setAvailableTotalNasSize(availableResource.getTotalNasSize())
                .setAvailableVMsForMonitoring(availableResource.getVmsForMonitoring())
                .setAvailableSocketsForMonitoring(availableResource.getSocketsForMonitoring());
    }
}
