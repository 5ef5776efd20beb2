/*
 * Builds a view that uses its template directly as the view name, without the shared default
 * layout. It passes every argument unchanged to DefaultModelAndView and fixes doLayout to false.
 * As a result no layoutContentPart entry is set, and all other model keys match those of a
 * layouted view.
 */
package com.company.product.ui.layout;

import com.company.product.api.services.configuration.dto.ProductConfigurationResponseDto;
import com.company.product.api.services.configuration.dto.ProductInstanceInfoDto;
import com.company.product.api.services.licensing.dto.LicenseInfoDto;
import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.services.authentication.core.model.UserInfo;
import com.company.product.services.branding.interfaces.BrandingMultitenancyServiceAware;
import com.company.product.services.core.annotations.N;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.settings.interfaces.SystemFormatsMultitenancyServiceAware;
import com.company.product.services.settings.interfaces.TimezoneMultitenancyServiceAware;
import com.company.product.services.util.expert.localization.interfaces.ExpertLocalizationMultitenancyServiceAware;

import java.util.Map;

public class LayoutlessModelAndView extends DefaultModelAndView {

	public LayoutlessModelAndView(String template, Map<String, Object> model, boolean isProductionMode, boolean useLiveChat, boolean emailConfigured,
                                  boolean autoUpdateSupported, boolean useExternalDatabase, boolean removeProductVersionInformation,
                                  @N LicensingStateDto license, @N LicenseInfoDto secondLicense, TenantInfo currentTenant, UserInfo currentUser,
                                  @N ProductInstanceInfoDto remoteInstanceInfo, ProductConfigurationResponseDto productConfiguration,
                                  ExpertLocalizationMultitenancyServiceAware expertLocalizationService,
                                  BrandingMultitenancyServiceAware brandingResolver, SystemFormatsMultitenancyServiceAware systemFormatsResolver,
                                  TimezoneMultitenancyServiceAware timezoneManagementService, String hiddenFeatures) {

		// removeProductVersionInformation fills the skipProductVersionInformation slot, so true
		// replaces the version entries with zeros for local tenants and is also passed on when the
		// page title is built.
		super(template,
			model,
			false,
			isProductionMode,
			useLiveChat,
			emailConfigured,
			autoUpdateSupported,
			useExternalDatabase,
			removeProductVersionInformation,
			license,
			secondLicense,
			currentTenant,
			currentUser,
			remoteInstanceInfo,
			productConfiguration,
			expertLocalizationService,
			brandingResolver,
			systemFormatsResolver,
			timezoneManagementService,
			hiddenFeatures
		);
	}
}
