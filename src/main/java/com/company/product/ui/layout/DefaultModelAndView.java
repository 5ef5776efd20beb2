/*
 * Builds a Spring ModelAndView whose model carries page meta text, product metadata, license,
 * tenant, user, localization, timezone and branding data for the UI templates. With layout on, the
 * view is the shared default layout and the real template is stored in layoutContentPart;
 * otherwise the template is the view itself. Product metadata comes from the static defaults built
 * once at class load, or from the remote instance when the current tenant is remote. Structured
 * values go through encodeObject as Base64-wrapped JSON, and the caller's own model entries are
 * added last, so they override any key set here.
 */
package com.company.product.ui.layout;

import com.company.product.api.services.configuration.dto.ProductConfigurationResponseDto;
import com.company.product.api.services.configuration.dto.ProductInstanceInfoDto;
import com.company.product.api.services.configuration.dto.ProductVersionResponseDto;
import com.company.product.api.services.licensing.dto.LicenseInfoDto;
import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.services.authentication.core.AuthenticationConstants;
import com.company.product.services.authentication.core.model.UserInfo;
import com.company.product.services.branding.core.model.BrandingInfo;
import com.company.product.services.branding.interfaces.BrandingMultitenancyServiceAware;
import com.company.product.services.core.annotations.N;
import com.company.product.services.i18n.core.model.SystemFormatsInfo;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.web.HttpEndpointInfo;
import com.company.product.services.multitenancy.core.web.MtInfo;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.settings.interfaces.SystemFormatsMultitenancyServiceAware;
import com.company.product.services.settings.interfaces.TimezoneMultitenancyServiceAware;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationConstants;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationUtils;
import com.company.product.services.util.expert.localization.core.dto.LocalizationModule;
import com.company.product.services.util.expert.localization.interfaces.ExpertLocalizationMultitenancyServiceAware;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.springframework.web.servlet.ModelAndView;

/**
 * Base class for default MV creation
 *
 */
public class DefaultModelAndView extends ModelAndView{

    /**
     * Must stay above applicationPermissions and defaults: static initializers run in textual
     * order, and both of them use gson.
     */
    private static final Gson gson = SerializationUtils.createGsonSerializer().create();


	//==============================================================================================================================
	// CONSTRUCTOR
	//==============================================================================================================================

	private final static String applicationPermissions;

	static {
		// Maps each default permission to itself and serializes the map once, so a permission P
		// becomes {"P":"P"}; it is stored as plain JSON, not Base64.
		Map<String, String> permissionMap = new HashMap<>(AuthenticationConstants.defaultListPermissions.size());
		for (String pm : AuthenticationConstants.defaultListPermissions) {
			permissionMap.put(pm, pm);
		}
		applicationPermissions = gson.toJson(permissionMap);
	}

	/**
	 * Leaves the full constructor as the only one callable from outside.
	 */
	private DefaultModelAndView(){

	}

	/**
	 * Suppresses the serial warning for the anonymous HashMap subclass built in the super call; a
	 * new one is created for every view.
	 */
	@SuppressWarnings("serial")
    public DefaultModelAndView(String template, Map<String, Object> model, Boolean doLayout,
                               boolean isProductionMode, boolean useLiveChat, boolean emailConfigured, boolean autoUpdateSupported, boolean useExternalDatabase,
                               boolean skipProductVersionInformation, @N LicensingStateDto license, @N LicenseInfoDto secondLicense, TenantInfo currentTenant, UserInfo currentUser,
                               @N ProductInstanceInfoDto remoteInstanceInfo, ProductConfigurationResponseDto productConfiguration,
                               ExpertLocalizationMultitenancyServiceAware expertLocalizationService, BrandingMultitenancyServiceAware brandingResolver,
                               SystemFormatsMultitenancyServiceAware systemFormatsResolver, TimezoneMultitenancyServiceAware timezoneManagementService,
                               String hiddenFeatures) {

		// doLayout is a Boolean that is unboxed here, so it must not be null; when true the view
		// name is default.
		super(doLayout ? "default" : template, new HashMap<String, Object>(){{

			if (doLayout){
				this.put("layoutContentPart", template);
			}

			// Remote tenants skip the local defaults entirely, so with no remote info the map has
			// no product metadata keys at all.
			if (MultitenancyInfoService.isRemoteTenant()) {

				// remote tenant: use metadata of the remote instance
				replaceWithMetadataOfRemoteTenant(this, remoteInstanceInfo);

			} else {
				// standard information (non-remote)
				this.putAll(defaults);

				// Remove product version information
				if (skipProductVersionInformation) {

					// Runs after the defaults are copied, so these zeros replace the real version
					// values; the remote branch is left alone.
					this.put("applicationVersion", "0");
					this.put("applicationVersionShort", "0");
					this.put("applicationVersionBuild", "0");
					this.put("applicationBuildDate", "0");
				}
			}

			this.put("emailConfigured", String.valueOf(emailConfigured));

			// A null configuration, license or user still gets an entry, because encodeObject
			// encodes the text null.
			this.put("productConfiguration", encodeObject(productConfiguration));
            this.put("useLiveChat", String.valueOf(useLiveChat));
			this.put("autoUpdateSupported", String.valueOf(autoUpdateSupported));

			this.put("useExternalDatabase", String.valueOf(useExternalDatabase));

			// The locale and identifier are read straight from the returned module, so the service
			// must return one.
			LocalizationModule module = expertLocalizationService.getCurrentLocalizationInfo();

			this.put("clientLocale", module.getLocale());
			this.put("localizationModuleIdentifier", ExpertLocalizationUtils.toFileString(module.getIdentifier()));

			this.put("localizationPaths", ExpertLocalizationConstants.UI_LOCALIZATION_PATHS);
			this.put("localizationFileName", "messages");

			SystemFormatsInfo systemFormatsInfo = systemFormatsResolver.getSystemFormatsInfo();
			this.put("systemFormatsInfo", encodeObject(systemFormatsInfo));
			
			// The same skip flag is passed to the branding resolver when it builds the page title.
			this.put("layoutPageTitle", brandingResolver.getFullProductName(skipProductVersionInformation));
			
			this.put("isProductionMode", String.valueOf(isProductionMode));

			// main license
			this.put("applicationLicense", encodeObject(license));

			// second license
			this.put("applicationSecondLicense", encodeObject(secondLicense));

			// application timezones
			this.put("applicationTimezones", timezoneManagementService.getRawTimezoneList());
			this.put("applicationDefaultTimezone", timezoneManagementService.getDefaultTimezone());

			// currentTenant must not be null; its identifier builds the endpoint info used for
			// both applicationEndpoints and applicationApi.
			HttpEndpointInfo hei = HttpEndpointInfo.create(currentTenant.getIdentifier());
			MtInfo mi = new MtInfo(currentTenant, MultitenancyInfoService.isMultitenancyModeEnabled());

			// endpoints
			this.put("applicationEndpoints", gson.toJson(hei));

			// multitenancy
			this.put("applicationMt", encodeObject(mi));

			// user data
			this.put("applicationUser", encodeObject(currentUser));

			// frequently used endpoint
			this.put("applicationApi", hei.getApi());

			// permissions
			this.put("applicationPermissions", applicationPermissions);

			// Takes whatever nonce CallContext holds at the moment this view is built.
			this.put("nonce", CallContext.getNonceAndClear());
			this.put("hiddenFeatures", hiddenFeatures);

			// branding
			BrandingInfo brandingInfo = brandingResolver.getWebSettings();
			// Without web branding settings, none of the branding keys below are set.
			if (brandingInfo != null) {

				this.put("pageBackground", brandingInfo.getBgPath());
				this.put("pageFavicon", brandingInfo.getBookmarkIconPath());

				this.put("headerFooterColor", brandingInfo.getHeaderFooterColor());
				this.put("headerFooterOpacity", brandingInfo.getHeaderFooterOpacity());

				this.put("mainBodyColor", brandingInfo.getMainBodyColor());
				this.put("mainBodyOpacity", brandingInfo.getMainBodyOpacity());

				this.put("navBgColor", brandingInfo.getNavBgColor());
				this.put("navActiveItemBgColor", brandingInfo.getNavActiveItemBgColor());
				this.put("navActiveItemColor", brandingInfo.getNavActiveItemColor());
				this.put("navActiveAccentBgColor", brandingInfo.getNavActiveAccentBgColor());
				this.put("navItemColor", brandingInfo.getNavItemColor());

				this.put("applicationBranding", encodeObject(brandingInfo));
			}

			// Caller entries go in last and overwrite any key of the same name set above.
			if (model != null){
				this.putAll(model);
			}
		}});
	}

	/**
	 * Null becomes the text null before encoding and arrives as bnVsbA== rather than being
	 * skipped; Base64 output is ASCII, so reading it back as UTF-8 loses nothing.
	 */
	public static String encodeObject(@N Object item){
        String rawString = (item == null) ? "null" : gson.toJson(item);
        byte[] encodedItem = Base64.encodeBase64(rawString.getBytes(StandardCharsets.UTF_8));
        return new String(encodedItem, StandardCharsets.UTF_8);
    }

	//==============================================================================================================================
	// INFO
	//==============================================================================================================================

	private static void replaceWithMetadataOfRemoteTenant(HashMap<String, Object> map, ProductInstanceInfoDto instanceInfo){

		// Without remote info, the map keeps only what the constructor adds after this call.
		if (instanceInfo == null) return;

		// Always 0, the same value the local defaults use.
		map.put("masterTenantUuid", "0");

		ProductVersionResponseDto productVersion = instanceInfo.getProductVersion();

		map.put("applicationName", productVersion.getProductName());

		map.put("applicationVersion", productVersion.getVersion());
		map.put("applicationVersionShort", productVersion.getShortVersion());
		map.put("applicationVersionBuild", productVersion.getBuild());
		// The build date still comes from the local version, not from the remote instance.
		map.put("applicationBuildDate", String.valueOf(VersionService.getProductVersion().getBuildTimestamp()));

		map.put("applicationCopyright", productVersion.getCopyright());

		// urls
		map.put("applicationWebsiteUrl", productVersion.getWebsiteUrl());
		map.put("applicationSalesEmail", productVersion.getSalesEmail());
		map.put("applicationSupportEmail", productVersion.getSupportEmail());

		// application information
		map.put("applicationSupportPackageUploadUrl", productVersion.getProductSupportPackageUploadUrl());
		map.put("applicationCompany", productVersion.getCompany());

		map.put("applicationUpdateCheckUrl", productVersion.getUpdateCheckUrl());

		// edge properties (UI part)
		map.put("applicationHelpCenterUrl", productVersion.getHelpCenterUrl());
		map.put("applicationKnowledgeBaseUrl", productVersion.getKnowledgeBaseUrl());
		map.put("applicationSupportChatUrl", productVersion.getSupportChatUrl());

		// OS info comes from the remote instance; unlike the local defaults, no support URL,
		// privacy policy or phone entries are set for a remote tenant.
		map.put("applicationOs", encodeObject(instanceInfo.getApplicationOs()));
	}

	//==============================================================================================================================
	// STATIC SEGMENT
	//==============================================================================================================================

	protected final static Map<String, String> defaults = new HashMap<String, String>() {{

		// Fixed page meta values, shared by every local view and copied into each model by putAll.
		this.put("layoutKeywords", "VM, project");
		this.put("layoutLanguage", "en");
		this.put("layoutDescription", "VM project");
		this.put("layoutRobots", "index, follow");
		this.put("layoutTitle", "project");
		this.put("layoutPragma", "no-cache");

		//--------------------------------------------------------------------------------------------
		// Application specific data
		//--------------------------------------------------------------------------------------------

		boolean hasValue = false;

		// Any exception from reading the product version is swallowed so class loading still
		// succeeds; keys put before the failure stay in the map.
		try {

			ProductVersion productVersion = VersionService.getProductVersion();

			// Copies ProductVersion values to MV
			put("applicationName", productVersion.getProductName());
			put("applicationVersion", productVersion.getVersion());
			put("applicationVersionShort", productVersion.getShortVersion());
			put("applicationVersionBuild", productVersion.getBuild());
			put("applicationBuildDate", String.valueOf(productVersion.getBuildTimestamp()));

			put("applicationCopyright", productVersion.getCopyright());
			put("applicationWebsiteUrl", productVersion.getWebsiteUrl());
			put("applicationSalesEmail", productVersion.getSalesEmail());
			put("applicationSupportEmail", productVersion.getSupportEmail());

			put("applicationSupportPackageUploadUrl", productVersion.getProductSupportPackageUploadUrl());

			put("applicationCompany", productVersion.getCompany());
			put("applicationUpdateCheckUrl", productVersion.getUpdateCheckUrl());

			put("applicationHelpCenterUrl", productVersion.getHelpCenterUrl());
			put("applicationKnowledgeBaseUrl", productVersion.getKnowledgeBaseUrl());
			put("applicationSupportChatUrl", productVersion.getSupportChatUrl());

			put("applicationSupportUrl", productVersion.getSupportUrl());
			put("applicationPrivacyPolicyUrl", productVersion.getPrivacyPolicyUrl());

			// system information
			put("masterTenantUuid", "0");
			put("applicationPhone", productVersion.getPhone());

			// os information
			put("applicationOs", encodeObject(new ApplicationOsInfo()));

			hasValue = true;

		} catch (Exception e){
			// do nothing
		}

		// If getProductVersion throws, the map holds only the layout keys and these two N/A
		// version entries.
		if (!hasValue){
			put("applicationVersion", "N/A");
			put("applicationVersionShort", "N/A");
		}
	}};
}
