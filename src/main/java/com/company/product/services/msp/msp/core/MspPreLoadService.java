/*
 * Fetches data from, and sends notices to, a tenant's remote side by dispatching named management
 * methods over the tenant connection, then turns the returned DTOs into local model objects. Most
 * public methods name an action (a management interface's simple class name) and a method name,
 * then call getDataFrom, which builds a request for invokeMethodSync. invokeMethodSync resolves
 * the reflective Method, dispatches it, blocks on the Future and applies an optional converter.
 * Many methods first check MultitenancyInfoService.isRemoteTenant() and call a local service
 * instead when the tenant is not remote. Failures are logged through alerter and become a default
 * value or a wrapped exception, depending on the method.
 */
package com.company.product.services.msp.msp.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.branding.BrandingManagement;
import com.company.product.api.services.branding.dto.BrandingInfoHolderDto;
import com.company.product.api.services.configuration.ConfigurationInfoManagement;
import com.company.product.api.services.configuration.dto.ProductConfigurationResponseDto;
import com.company.product.api.services.configuration.dto.ProductInstanceInfoDto;
import com.company.product.api.services.event.EventManagement;
import com.company.product.api.services.event.dto.EventCounterHolderDto;
import com.company.product.api.services.licensing.LicensingManagement;
import com.company.product.api.services.licensing.LicensingManagementException;
import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.api.services.licensing.dto.RemoteTenantUsageDto;
import com.company.product.api.services.licensing.dto.ResourceUsageSummaryInfo;
import com.company.product.api.services.licensing.dto.SecondLicenseInfoDto;
import com.company.product.api.services.msp.MspManagementException;
import com.company.product.api.services.msp.dto.SystemFormatsInfoDto;
import com.company.product.api.services.msp.dto.UpdateMspContactInfoDto;
import com.company.product.api.services.msp.standalone.STPreLoadManagement;
import com.company.product.api.services.msp.standalone.StandaloneManagement;
import com.company.product.api.services.notification.message.MessageNotificationManagement;
import com.company.product.api.services.settings.SettingsManagement;
import com.company.product.api.services.util.expert.localization.ExpertLocalizationManagement;
import com.company.product.api.services.util.expert.localization.dto.ExpertLocalizationModuleShortDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.RemotingSupportService;
import com.company.product.services.autoupdate.core.AutoUpdateService;
import com.company.product.services.branding.core.model.BrandingInfo;
import com.company.product.services.branding.interfaces.BrandingMultitenancyServiceAware;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.mining.call.CountByAlarmSeverityResponse;
import com.company.product.services.event.mining.call.CountHolder;
import com.company.product.services.externaldatabase.core.ExternalDatabaseService;
import com.company.product.services.i18n.core.model.SystemFormatsInfo;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.call.LicenseInfoResponse;
import com.company.product.services.licensing.core.call.ResourceUsageSummaryResponse;
import com.company.product.services.licensing.core.exception.LicensingServiceException;
import com.company.product.services.msp.msp.core.call.InvokeMethodAsyncRequest;
import com.company.product.services.msp.msp.core.call.InvokeMethodSyncRequest;
import com.company.product.services.msp.msp.socket.RemoteTenantConnectionInfoService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.interfaces.EmailMultitenancyServiceAware;
import com.company.product.services.settings.interfaces.SystemFormatsMultitenancyServiceAware;
import com.company.product.services.settings.interfaces.TimezoneMultitenancyServiceAware;
import com.company.product.services.util.expert.localization.core.dto.LocalizationModule;
import com.company.product.services.util.expert.localization.interfaces.ExpertLocalizationMultitenancyServiceAware;
import com.company.product.services.util.logging.Alerter;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.Future;
import java.util.function.Function;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * A Spring component whose overridden getters answer the branding, timezone, system-format, email
 * and localization lookups of the implemented interfaces by asking the remote side rather than
 * local storage.
 */
@Component
public class MspPreLoadService implements
        BrandingMultitenancyServiceAware,
        TimezoneMultitenancyServiceAware,
        SystemFormatsMultitenancyServiceAware,
        EmailMultitenancyServiceAware,
        ExpertLocalizationMultitenancyServiceAware
{
    /**
     * Qualified alerter used by most catch blocks. getRemoteTenantUsageInfo,
     * getCountByAlarmSeverity and notifyUserCredentialChange do not log through it.
     */
    @Autowired
    @Qualifier("AlerterMSPConnection")
    private Alerter alerter;

    /**
     * Dispatches resolved methods to a tenant and reports whether a tenant is connected; every
     * remote call in this class ends up here.
     */
    @Autowired
    private RemoteTenantConnectionInfoService remoteTenantConnectionInfoService;

    /**
     * Maps an action name plus a method name to the reflective Method that is sent over the
     * connection.
     */
    @Autowired
    private RemotingSupportService remotingSupportService;

    /**
     * Local fallback, consulted only by isExternalDatabaseUsed when the current tenant is not
     * remote.
     */
    @Autowired
    private ExternalDatabaseService externalDatabaseService;

    /**
     * Local fallback, consulted only by isSupportCurrentOS for tenants that are not remote.
     */
    @Autowired
    private AutoUpdateService autoUpdateService;

    /**
     * Local fallback for getSecondLicenseInfo, getResourceUsageSummary and canDo when the current
     * tenant is not remote.
     */
    @Autowired
    private LicensingService licensingService;

    /**
     * Local fallback for getBooleanValue and getHiddenFeatures when the current tenant is not
     * remote.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Override
    public BrandingInfo getWebSettings(){
        try {
            // A null tenantUuid makes invokeMethodSync target the current tenant identifier. If
            // the remote side returns null, the converter is skipped and null comes back.
            return getDataFrom(BrandingManagement.class.getSimpleName(), "getConfiguration", null,
                    MspPreLoadService.brandingConverter);
        } catch(Throwable t){
            alerter.error(t);
            return null;
        }
    }

    @Override
    public String getFullProductName(boolean skipProductVersionInformation) {
        try {
            // No converter is given, so the raw response goes back as the String return type; any
            // failure, including a type mismatch, is caught below and yields null.
            return getDataFrom(STPreLoadManagement.class.getSimpleName(), "getFullProductName", null, null);
        } catch(Throwable t){
            alerter.error(t);
            return null;
        }
    }

    @Override
    public String getRawTimezoneList() {
        try {
            return getDataFrom(STPreLoadManagement.class.getSimpleName(), "getRawTimezoneList", null, null);
        } catch(Throwable t){
            alerter.error(t);
            return null;
        }
    }

    @Override
    public String getDefaultTimezone() {
        try {
            return getDataFrom(STPreLoadManagement.class.getSimpleName(), "getDefaultTimezone", null, null);
        } catch(Throwable t){
            alerter.error(t);
            return null;
        }
    }

    @Override
    public SystemFormatsInfo getSystemFormatsInfo() {
        try {
            // info is not null-checked: a null response makes the getters throw
            // NullPointerException, which the catch turns into a null result.
            SystemFormatsInfoDto info = getDataFrom(STPreLoadManagement.class.getSimpleName(), "getSystemFormatsInfo", null, null);
            // Each raw format value is mapped onto its CommonConstants type through
            // DtoHelperService.convertTo, while the default timezone is copied unchanged.
            return new SystemFormatsInfo()
                    .setClockFormat(DtoHelperService.convertTo(CommonConstants.CLOCK_FORMAT.class, info.getClockFormat()))
                    .setDecimalSymbol(DtoHelperService.convertTo(CommonConstants.DECIMAL_SYMBOL.class, info.getDecimalSymbol()))
                    .setLongDateFormat(DtoHelperService.convertTo(CommonConstants.LONG_DATE_FORMAT.class, info.getLongDateFormat()))
                    .setShortDateFormat(DtoHelperService.convertTo(CommonConstants.SHORT_DATE_FORMAT.class, info.getShortDateFormat()))
                    .setFirstDayOfWeek(DtoHelperService.convertTo(CommonConstants.FIRST_DAY_OF_WEEK.class, info.getFirstDayOfWeek()))
                    .setDefaultTimezone(info.getDefaultTimezone());
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    @Override
    public boolean isConfigured() {
        try {
            // The cast unboxes the response, so a null answer throws NullPointerException and the
            // method reports false.
            return (boolean)getDataFrom(MessageNotificationManagement.class.getSimpleName(), "isConfigured", null, null);
        } catch(Throwable t){
            alerter.error(t);
            return false;
        }
    }

    public boolean isSupportCurrentOS() {
        try {
            // Remote tenants ask the remote side through STPreLoadManagement; other tenants ask
            // the local autoUpdateService directly, with no round trip.
            return MultitenancyInfoService.isRemoteTenant() ?
                    (boolean)getDataFrom(STPreLoadManagement.class.getSimpleName(), "isSupportCurrentOS", null, null) :
                    autoUpdateService.isSupportCurrentOS();
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

    @Override
    public LocalizationModule getCurrentLocalizationInfo(){
        try {
            // As with the format info, a null DTO fails on the first getter and is reported as
            // null.
            ExpertLocalizationModuleShortDto expertLocalizationModuleShortDto =
                    getDataFrom(ExpertLocalizationManagement.class.getSimpleName(), "getCurrentLocalizationInfo", null, null);
            return new LocalizationModule()
                    .setLocale(expertLocalizationModuleShortDto.getLocale())
                    .setIdentifier(expertLocalizationModuleShortDto.getIdentifier())
                    .setDisplayName(expertLocalizationModuleShortDto.getDisplayName())
                    .setName(expertLocalizationModuleShortDto.getName());
        } catch(Throwable t){
            alerter.error(t);
            return null;
        }
    }

    public boolean isExternalDatabaseUsed() {
        try {
            return MultitenancyInfoService.isRemoteTenant() ?
                    (boolean)getDataFrom(STPreLoadManagement.class.getSimpleName(), "isUseExternalDatabase", null, null) :
                    externalDatabaseService.isExternalDatabaseUsed();
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

    public LicenseInfoResponse getSecondLicenseInfo() throws LicensingServiceException{
        try {
            // Unlike most getters, failure here is rethrown as LicensingServiceException, so
            // callers see the error instead of a default value.
            return MultitenancyInfoService.isRemoteTenant() ?
                    getDataFrom(STPreLoadManagement.class.getSimpleName(), "getSecondLicenseInfo", null,
                            MspPreLoadService.licenseConverter) :
                    licensingService.getSecondLicenseInfo();
        } catch(Throwable t){
            alerter.error(t);
            throw new LicensingServiceException(t);
        }
    }

    public ResourceUsageSummaryResponse getResourceUsageSummary(String tid) {
        try {
            // tid travels as the single varargs parameter of the remote call, and
            // resourceUsageConverter turns the returned summary into a
            // ResourceUsageSummaryResponse.
            return MultitenancyInfoService.isRemoteTenant() ?
                    getDataFrom(STPreLoadManagement.class.getSimpleName(), "getResourceUsageSummary", null,
                            MspPreLoadService.resourceUsageConverter, tid) :
                    licensingService.getResourceUsageSummary(tid);
        } catch(Throwable t){
            alerter.error(t);
            return null;
        }
    }

    public ProductConfigurationResponseDto getProductConfiguration(){
        try {
            // There is no remote-tenant check here, so the call is always dispatched, to the
            // current tenant.
            return getDataFrom(ConfigurationInfoManagement.class.getSimpleName(), "getProductConfiguration", null, null);
        } catch(Throwable t){
            alerter.error(t);
            return null;
        }
    }

    public void sendPing(String tenantUuid) {
        try {
            // Fire-and-forget: the Future returned by invokeMethodAsync is discarded, so only
            // failures during method lookup or dispatch reach the catch, and the ping's outcome is
            // never observed.
            InvokeMethodAsyncRequest<?> request = new InvokeMethodAsyncRequest()
                    .setAction(STPreLoadManagement.class.getSimpleName())
                    .setMethodName("ping")
                    .setTenantUuid(tenantUuid);
            // The tenant given by the caller is set on the request, so the ping goes to that
            // tenant and not to the current one.
            invokeMethodAsync(request);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    public ProductInstanceInfoDto getInstanceInfo(){
        try {
            // Tenants that are not remote get null without any call being made.
            return MultitenancyInfoService.isRemoteTenant() ?
                    getDataFrom(ConfigurationInfoManagement.class.getSimpleName(), "getInstanceInfo", null, null) :
                    null;
        } catch(Throwable t){
            alerter.error(t);
            return null;
        }
    }

    public boolean canDo(LicensingConstants.PROPERTY property, boolean defaultValue){
        try {
            // The property crosses the connection by its name() string. On failure the result is
            // false, whatever defaultValue was.
            return MultitenancyInfoService.isRemoteTenant() ?
                    (boolean) getDataFrom(LicensingManagement.class.getSimpleName(), "canDo", null, null,
                            property.name(), defaultValue) :
                    licensingService.canDo(property, defaultValue);
        } catch(Throwable t){
            alerter.error(t);
            return false;
        }
    }

    public boolean getBooleanValue(String key,boolean defaultValue){
        try {
            // Remote values are compared with the exact string "true": "TRUE", null or a
            // non-String response all give false, even when defaultValue is true. The catch,
            // though, returns defaultValue.
            return MultitenancyInfoService.isRemoteTenant() ?
                    Boolean.TRUE.toString().equals(getDataFrom(SettingsManagement.class.getSimpleName(), "getValue", null, null,
                            key, defaultValue)) :
                    settingsService.getBooleanValue(key, defaultValue);
        } catch(Throwable t){
            alerter.error(t);
            return defaultValue;
        }
    }

    public LicensingStateDto getStateSnapshot() throws LicensingManagementException{
        try{
            return getDataFrom(LicensingManagement.class.getSimpleName(), "getStateSnapshot", null, null);
        }catch(Throwable t){
            alerter.error(t);
            throw new LicensingManagementException(t);
        }
    }

    public RemoteTenantUsageDto getRemoteTenantUsageInfo(String tenantUuid) throws MspManagementException {
        try {
            // The tenant is explicit and failures are wrapped without logging, so the caller
            // decides how to report them.
            return getDataFrom(STPreLoadManagement.class.getSimpleName(), "getUsageInfo", tenantUuid, null);
        } catch(Throwable t){
            throw new MspManagementException(t);
        }
    }

    public String getHiddenFeatures(){
        try {
            // Both branches read the key "ui.hidden.features" with an empty-string default, and
            // the catch also yields "".
            return MultitenancyInfoService.isRemoteTenant() ?
                    getDataFrom(SettingsManagement.class.getSimpleName(), "getValue", null, null,
                            "ui.hidden.features", "") :
                    settingsService.getStringValue("ui.hidden.features", "");
        } catch(Throwable t){
            alerter.error(t);
            return "";
        }
    }
    public CountByAlarmSeverityResponse getCountByAlarmSeverity(String tenantUuid){
        try{
            // Every failure is swallowed silently, so a null result can mean a failed call, a null
            // response or a disconnected tenant.
            return getDataFrom(EventManagement.class.getSimpleName(), "getCountByAlarmSeverity", tenantUuid,
                    countByAlarmSeverityConverter);
        } catch (Throwable ignore) {
            return null;
        }
    }

    public void notifyMspInfoChange(String tenantUuid, String name, String contactEmail, String contactPhone, String website) throws MspManagementException {
        try {
            // The four contact fields are bundled into one DTO, which is sent as a single
            // parameter.
            UpdateMspContactInfoDto mspInfoDto = new UpdateMspContactInfoDto()
                    .setName(name)
                    .setContactEmail(contactEmail)
                    .setContactPhone(contactPhone)
                    .setWebsite(website);

            // The result is discarded, but the call is synchronous, so this method returns only
            // after the remote side has answered or failed.
            getDataFrom(StandaloneManagement.class.getSimpleName(), "updateMspContactInfo",
                    tenantUuid, null, mspInfoDto);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MspManagementException(t);
        }
    }

    public void notifySslCertificateChange(String tenantUuid) throws MspManagementException {
        try {
            getDataFrom(StandaloneManagement.class.getSimpleName(), "notifySslCertificateChange",
                    tenantUuid, null);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MspManagementException(t);
        }
    }

    public void notifyMspRestartListening(String tenantUuid, int newPort) throws MspManagementException {
        try {
            // newPort is autoboxed into the varargs array as an Integer.
            getDataFrom(StandaloneManagement.class.getSimpleName(), "notifyMspRestartListening",
                    tenantUuid, null, newPort);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MspManagementException(t);
        }
    }

    public void notifyTenantDisabled(String tenantUuid) throws MspManagementException {
        try {
            getDataFrom(StandaloneManagement.class.getSimpleName(), "notifyTenantDisabled",
                    tenantUuid, null);
        } catch (Throwable t) {
            alerter.error(t);
            throw new MspManagementException(t);
        }
    }

    public void notifyUserCredentialChange(String tenantUuid) throws MspManagementException {
        try {
            getDataFrom(StandaloneManagement.class.getSimpleName(), "notifyUserCredentialChange",
                    tenantUuid, null);
        } catch (Throwable t) {
            throw new MspManagementException(t);
        }
    }


    /**
     * Overload that sets no maximum wait time; whatever InvokeMethodSyncRequest holds by default
     * is passed on to dispatchMethod. The raw request type makes the generic assignment unchecked.
     */
    public <T,R> T getDataFrom(String action, String methodName, String tenantUuid, Function<R,T> converter, Object... parameters)
            throws MspManagementException {
        InvokeMethodSyncRequest<R,T> request = new InvokeMethodSyncRequest()
                .setAction(action)
                .setMethodName(methodName)
                .setTenantUuid(tenantUuid)
                .setConverter(converter)
                .setParameters(parameters);
        return invokeMethodSync(request);
    }

    /**
     * Same as the overload above, but maxWaitTime is stored on the request and forwarded to
     * dispatchMethod to bound the remote call.
     */
    public <T,R> T getDataFrom(String action, String methodName, String tenantUuid, int maxWaitTime,
                               Function<R,T> converter, Object... parameters)
            throws MspManagementException {
        InvokeMethodSyncRequest<R,T> request = new InvokeMethodSyncRequest()
                .setAction(action)
                .setMethodName(methodName)
                .setTenantUuid(tenantUuid)
                .setMaxWaitTime(maxWaitTime)
                .setConverter(converter)
                .setParameters(parameters);
        return invokeMethodSync(request);
    }

    public <T,R> T invokeMethodSync(InvokeMethodSyncRequest<R,T> request) throws MspManagementException{
        Object response = null;
        try{
            // The action string is a simple class name such as the STPreLoadManagement one used
            // above; together with the method name it identifies the Method to invoke remotely.
            Method method = remotingSupportService.getMethod(request.getAction(), request.getMethodName());

            // An explicit tenant UUID wins; when it is null, the call goes to the tenant
            // identifier of the current context.
            Future<Object> future = remoteTenantConnectionInfoService.dispatchMethod(
                    request.getAction(),
                    method,
                    request.getParameters(),
                    request.getTenantUuid() != null ?  request.getTenantUuid() : MultitenancyInfoService.getTenantIdentifier(),
                    request.getMaxWaitTime());
            // Blocks until the remote side answers. A remote or transport failure surfaces from
            // get() as an exception and is wrapped below.
            response = future.get();

            // With no converter, or a null response, the value is returned as is. The cast is
            // unchecked, so a wrong type fails only where the caller uses the value.
            if (request.getConverter() == null || response == null) {
                return (T)response;
            }

            // The converter runs inside the try, so its exceptions are wrapped in
            // MspManagementException like dispatch errors.
            return request.getConverter().apply((R)response);
        } catch(Throwable t) {
            //Check on files to clean it if was reading error
            if(response instanceof File) {
                // response is assigned only after future.get() succeeds, so this cleanup runs only
                // when the converter throws on a File result; deleteQuietly ignores deletion
                // errors.
                FileUtils.deleteQuietly((File)response);
            }
            throw new MspManagementException(t);
        }
    }

    /**
     * Returns the Future without waiting and without applying a converter; no wait time is passed
     * to dispatchMethod, and the caller owns the result.
     */
    public <R> Future<Object> invokeMethodAsync(InvokeMethodAsyncRequest<R> request) throws MspManagementException{
        try{
            Method method = remotingSupportService.getMethod(request.getAction(), request.getMethodName());

            // Tenant resolution matches invokeMethodSync: an explicit UUID, or else the current
            // tenant identifier.
            return remoteTenantConnectionInfoService.dispatchMethod(
                    request.getAction(),
                    method,
                    request.getParameters(),
                    request.getTenantUuid() != null ?  request.getTenantUuid() : MultitenancyInfoService.getTenantIdentifier());
        } catch(Throwable t) {
            throw new MspManagementException(t);
        }
    }

    /**
     * Direct pass-through with no try, so any exception from the connection service reaches the
     * caller.
     */
    public boolean isConnected(String tenantUuid) {
        return remoteTenantConnectionInfoService.isConnected(tenantUuid);
    }

    /**
     * Copies every branding field one to one into the local BrandingInfo. Static finals are set at
     * class initialisation, so they exist before any instance method runs.
     */
    private static final Function<BrandingInfoHolderDto, BrandingInfo> brandingConverter = info ->
            new BrandingInfo()
                    .setBookmarkIconPath(info.getBookmarkIconPath())
                    .setLogoPath(info.getLogoPath())
                    .setBgPath(info.getBgPath())
                    .setFooterLogoPath(info.getFooterLogoPath())
                    .setTenantLogoPath(info.getTenantLogoPath())
                    .setProductTitle(info.getProductTitle())
                    .setCompanyTitle(info.getCompanyTitle())
                    .setWebsiteUrl(info.getWebsiteUrl())
                    .setContactEmail(info.getContactEmail())
                    .setSupportEmail(info.getSupportEmail())
                    .setContactPhone(info.getContactPhone())
                    .setHeaderFooterColor(info.getHeaderFooterColor())
                    .setHeaderFooterOpacity(info.getHeaderFooterOpacity())
                    .setMainBodyColor(info.getMainBodyColor())
                    .setMainBodyOpacity(info.getMainBodyOpacity())
                    .setNavBgColor(info.getNavBgColor())
                    .setNavActiveItemBgColor(info.getNavActiveItemBgColor())
                    .setNavActiveItemColor(info.getNavActiveItemColor())
                    .setNavActiveAccentBgColor(info.getNavActiveAccentBgColor())
                    .setNavItemColor(info.getNavItemColor());

    /**
     * Maps the license flags and the expiration and maintenance values one to one; a null DTO
     * yields null.
     */
    private static final Function<SecondLicenseInfoDto, LicenseInfoResponse> licenseConverter = secondLicense -> {
        if (null == secondLicense) {
            return null;
        }
        return new LicenseInfoResponse()
                .setInstalled(secondLicense.isInstalled())
                .setHasExpiration(secondLicense.isHasExpiration())
                .setExpiresIn(secondLicense.getExpiresIn())
                .setHasMaintenanceEnd(secondLicense.isHasMaintenanceEnd())
                .setMaintenanceEndsIn(secondLicense.getMaintenanceEndsIn())
                .setMaintenanceEndDate(secondLicense.getMaintenanceEndDate())
                .setLimitedMode(secondLicense.isLimitedMode())
                .setPerpetualWithSubscriptionLimitedMode(secondLicense.isPerpetualWithSubscriptionLimitedMode());
    };

    /**
     * The constructor arguments are positional, so their order must match the
     * ResourceUsageSummaryResponse constructor's parameters exactly.
     */
    private static final Function<ResourceUsageSummaryInfo, ResourceUsageSummaryResponse> resourceUsageConverter = summary -> new ResourceUsageSummaryResponse(
            summary.getVms(), summary.getSockets(),
            summary.getEc2Instances(), summary.getPhysicalServers(),
            summary.getPhysicalWorkstations(),
            summary.getOffice365Users(), summary.getOracleDatabases(),
            summary.getTotalNasSize(), summary.getVmsForRtr(),
            summary.getSocketsForRtr(), summary.getVmsForMonitoring(),
            summary.getSocketsForMonitoring()
    );

    /**
     * Copies the error, info and warning counts into a CountHolder and wraps it as the response.
     */
    private static final Function<EventCounterHolderDto, CountByAlarmSeverityResponse> countByAlarmSeverityConverter = dto -> {
        CountHolder stats = new CountHolder();

        stats.setError(dto.getError());
        stats.setInfo(dto.getInfo());
        stats.setWarning(dto.getWarning());

        return new CountByAlarmSeverityResponse(stats);
    };
}
