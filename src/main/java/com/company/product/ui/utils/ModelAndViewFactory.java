/*
 * Builds the layoutless model-and-view used to render a page, gathering tenant, user, permission,
 * licensing and configuration data and passing it along with the caller's view name and model.
 * When MultitenancyInfoService reports a remote tenant, mspPreLoadService takes the place of the
 * local email, timezone, format, branding and localization services and supplies the product
 * configuration. A failure while loading the second license or the product configuration is logged
 * through the alerter and replaced by null, so the page can still render without that data. The
 * production flag is read once after injection and reused for every view.
 */
package com.company.product.ui.utils;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.configuration.ConfigurationInfoManagement;
import com.company.product.api.services.configuration.dto.ProductConfigurationResponseDto;
import com.company.product.api.services.configuration.dto.ProductInstanceInfoDto;
import com.company.product.api.services.licensing.dto.LicenseInfoDto;
import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.model.UserInfo;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.branding.interfaces.BrandingMultitenancyServiceAware;
import com.company.product.services.core.annotations.N;
import com.company.product.services.i18n.core.SystemFormatsResolver;
import com.company.product.services.i18n.core.TimezoneManagementService;
import com.company.product.services.licensing.core.call.LicenseInfoResponse;
import com.company.product.services.licensing.core.call.ResourceUsageSummaryResponse;
import com.company.product.services.licensing.facade.LicensingDtoService;
import com.company.product.services.msp.msp.core.MspPreLoadService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.interfaces.EmailMultitenancyServiceAware;
import com.company.product.services.settings.interfaces.SystemFormatsMultitenancyServiceAware;
import com.company.product.services.settings.interfaces.TimezoneMultitenancyServiceAware;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationService;
import com.company.product.services.util.expert.localization.interfaces.ExpertLocalizationMultitenancyServiceAware;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.ui.layout.LayoutlessModelAndView;

import java.util.Arrays;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.ModelAndView;

@Component
public class ModelAndViewFactory {

    // Services
	@Autowired private MspPreLoadService mspPreLoadService;
	@Autowired private MultitenancyInfoService multitenancyInfoService;
	@Autowired private BrandingResolver brandingResolver;
	@Autowired private EmailService emailService;
	@Autowired private AuthenticationInfoService authenticationInfoService;
	@Autowired private SystemFormatsResolver systemFormatsResolver;
	@Autowired private ConfigurationInfoManagement configurationInfoManagement;
	@Autowired private LicensingDtoService licensingDtoService;
    @Autowired private TimezoneManagementService timezoneManagementService;
    @Autowired private ExpertLocalizationService expertLocalizationService;
    @Autowired @Qualifier("SettingsService") private SettingsService settingsService;
    
    // Interfaces
    @Autowired @Qualifier("AlerterMain") private Alerter alerter;
    
    /**
     * Set by init after dependency injection and never re-read by create, so later changes to the
     * mode are not seen.
     */
    private boolean isProductionMode;

    @PostConstruct
    private void init(){
        isProductionMode = VersionService.isProductionMode();
    }

    /**
     * skipProductVersionInformation, model and license are passed through untouched; only the
     * second license is looked up here.
     */
    public ModelAndView create(String viewName, boolean skipProductVersionInformation, @N Map<String, Object> model, @N LicensingStateDto license) {
    
		final TenantInfo currentTenant = multitenancyInfoService.getTenantInfo();
		final UserInfo currentUser = authenticationInfoService.getLoggedUserInfoCurrent();
		// Live chat needs this exact permission string among the user's permissions.
		final boolean hasRightChatSupport = Arrays.asList(currentUser.getPermissions()).contains("PERMISSION_SHOW_LIVE_CHAT");
		final boolean emailConfigured = getEmailService().isConfigured();
        // All three conditions must hold: the permission, the license property check, and the
        // system.live.chat.enable setting, which is read with false as its fallback; when the
        // permission is missing, the later service calls are skipped.
        final boolean useLiveChat = hasRightChatSupport && mspPreLoadService.canDo(LicensingConstants.PROPERTY.SYS_CAN_LIVE_CHAT, true) && mspPreLoadService.getBooleanValue("system.live.chat.enable", false);
		final boolean autoUpdateSupported = mspPreLoadService.isSupportCurrentOS();
		
        // Every lookup below runs on each call to create; nothing is cached between views.
        LicenseInfoDto secondLicense = getSecondLicenseInfo();
		final boolean useExternalDatabase = mspPreLoadService.isExternalDatabaseUsed();
        ProductConfigurationResponseDto productConfigurationDto = getProductConfigurationInfo(currentUser);
        final ProductInstanceInfoDto remoteInstanceInfo = mspPreLoadService.getInstanceInfo();
        final String hiddenFeatures = mspPreLoadService.getHiddenFeatures();
        
        return new LayoutlessModelAndView(viewName, model, isProductionMode, useLiveChat, emailConfigured, autoUpdateSupported,
                useExternalDatabase, skipProductVersionInformation, license, secondLicense, currentTenant, currentUser, remoteInstanceInfo,
                productConfigurationDto, getExpertLocalizationService(), getBrandingResolver(), getSystemFormatsResolver(),
                getTimezoneManagementService(), hiddenFeatures);
    }

    /**
     * Returns null when there is no second license, or when any Throwable, errors included, is
     * raised while fetching the license, fetching its usage summary or converting them.
     */
    private LicenseInfoDto getSecondLicenseInfo() {
        LicenseInfoDto secondLicense = null;
        try {
            LicenseInfoResponse licenseInfo = mspPreLoadService.getSecondLicenseInfo();
            if (licenseInfo == null) {
                return null;
            }
            ResourceUsageSummaryResponse usageInfo = mspPreLoadService.getResourceUsageSummary(null);
            // The usage summary is fetched with a null argument and only once a license exists;
            // the conversion combines the license and its usage into one DTO.
            secondLicense = licensingDtoService.toDto(licenseInfo, usageInfo);
        } catch (Throwable e) {
            // log the problem and continue without second license info
            alerter.error(e);
        }
        return secondLicense;
    }

    /**
     * A null or anonymous user gets null without any service call; a remote tenant reads its
     * configuration from the preload service, and a local one from configurationInfoManagement.
     */
    private ProductConfigurationResponseDto getProductConfigurationInfo(final UserInfo currentUser) {
        ProductConfigurationResponseDto productConfigurationDto = null;
        try {
            if (currentUser != null && !AuthenticationInfoService.isAnonymousUser(currentUser.getId())) {
                productConfigurationDto = MultitenancyInfoService.isRemoteTenant() ? mspPreLoadService.getProductConfiguration()
                        : configurationInfoManagement.getProductConfiguration();
            }
        } catch (Exception e) {
            // log the problem and continue without product configuration
            alerter.error(e);
        }
        return productConfigurationDto;
    }

    @SuppressWarnings("deprecation")
    private EmailMultitenancyServiceAware getEmailService() {
        // A remote tenant uses the preload service, which implements each of these service-aware
        // interfaces, in place of the local bean; the getters below make the same choice.
        return MultitenancyInfoService.isRemoteTenant() ? mspPreLoadService : emailService;
    }

    /**
     * The tenant is checked again on every call, so the implementation returned is never cached in
     * this factory.
     */
    protected TimezoneMultitenancyServiceAware getTimezoneManagementService() {
        return MultitenancyInfoService.isRemoteTenant() ? mspPreLoadService : timezoneManagementService;
    }

    protected SystemFormatsMultitenancyServiceAware getSystemFormatsResolver() {
        return MultitenancyInfoService.isRemoteTenant() ? mspPreLoadService : systemFormatsResolver;
    }

    @SuppressWarnings("deprecation")
    protected BrandingMultitenancyServiceAware getBrandingResolver() {
        return MultitenancyInfoService.isRemoteTenant() ? mspPreLoadService : brandingResolver;
    }

    protected ExpertLocalizationMultitenancyServiceAware getExpertLocalizationService() {
        return MultitenancyInfoService.isRemoteTenant() ? mspPreLoadService : expertLocalizationService;
    }        
}
