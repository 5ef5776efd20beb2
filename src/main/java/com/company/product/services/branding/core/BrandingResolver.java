package com.company.product.services.branding.core;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.branding.core.model.BrandingInfo;
import com.company.product.services.branding.interfaces.BrandingMultitenancyServiceAware;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.settings.util.AbstractSettingResolver;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.StringUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * This class provides methods to resolve branding attributes. It respects branding settings and product version information built in the distribution itself.
 */
@Component
public class BrandingResolver extends AbstractSettingResolver implements BrandingMultitenancyServiceAware, TenantLifecycleAware {

	/**
	 * Holds the same keys that getSettings reads. When a branding attribute is added, keep both
	 * lists in step.
	 */
	private static final Set<String> MONITORED_SETTINGS = CollectionUtils.set("branding.logo.path", "branding.bg.path", "branding.footer.logo.path",
			"branding.tenant.logo.path", "branding.product.title", "branding.company.title", "branding.website.url", "branding.contact.email",
			"branding.support.email", "branding.contact.phone", "branding.bookmark.icon.path", "branding.header.footer.color",
			"branding.header.footer.opacity", "branding.main.body.color", "branding.main.body.opacity", "branding.navigation.bg.color",
			"branding.navigation.active.item.bg.color", "branding.navigation.active.item.color", "branding.navigation.active.accent.bg.color",
			"branding.navigation.item.color");

	/**
	 * Only the product title decides whether branding counts as configured. A tenant with just
	 * colours or logos set is reported as not configured.
	 */
	private static final Set<String> CONFIGURED_CRITERIA_SETTINGS = CollectionUtils.set("branding.product.title");

	@Override
	protected Set<String> getMonitoredSettings() {
		return MONITORED_SETTINGS;
	}

	/**
	 * @return branded product title, or the product name with optional version information
	 */
	@Override
	public String getFullProductName(boolean skipProductVersionInformation) {
		// A non-empty branded title is returned as is, with no version added. Otherwise, for
		// product name "X" and version "2.1", the result is "X v2.1", or "X" when skipping version
		// information.
		return CommonUtils.firstNonEmpty(getSettings().getProductTitle(), MessageFormat.format(skipProductVersionInformation ? "{0}" : "{0} v{1}",
				VersionService.getProductVersion().getProductName(), VersionService.getProductVersion().getVersion()));
	}

	/**
	 * @return product name
	 */
	public String getProductName() {
		// A non-empty branded title replaces the built-in product name.
		return CommonUtils.firstNonEmpty(getSettings().getProductTitle(), VersionService.getProductVersion().getProductName());
	}

	/**
	 * @return company name
	 */
	public String getProductCompany() {
		// A non-empty branded company title replaces the built-in company.
		return CommonUtils.firstNonEmpty(getSettings().getCompanyTitle(), VersionService.getProductVersion().getCompany());
	}

	/**
	 * Some features allow sending of promotion email to the customers to buy the full version. For single tenancy systems those emails points to the company.
	 *
	 * For multitenancy systems email address should be read from the branding details (contact or support email).
	 *
	 * @return product sales email
	 */
	public String getProductSalesEmail() {
		// Multitenant order is contact email, then support email, then the built-in sales email.
		// Single-tenant systems ignore branding here.
		if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
			// in multi-tenancy mode try at first to use contact email or support email
			final BrandingInfo settings = getSettings();

			return CommonUtils.firstNonEmpty(settings.getContactEmail(), settings.getSupportEmail(),
					VersionService.getProductVersion().getSalesEmail());
		}

		return VersionService.getProductVersion().getSalesEmail();
	}

	/**
	 * @return product support email
	 */
	public String getProductSupportEmail() {
		// A non-empty branded support email replaces the built-in one.
		return CommonUtils.firstNonEmpty(getSettings().getSupportEmail(), VersionService.getProductVersion().getSupportEmail());
	}

	/**
	 * Resolve the name of the application. The resolver does not respect product branding.
	 * 
	 * @return Application name.
	 */
	public static String getApplicationName() {
		// Static and built-in only; use getProductName for the branded name.
		return VersionService.getProductVersion().getProductName();
	}

	/**
	 * Resolve the application company. The resolver does not respect product branding.
	 * 
	 * @return Application company.
	 */
	public static String getApplicationCompany() {
		return VersionService.getProductVersion().getCompany();
	}

	/**
	 * Resolve the application company in non unicode character code - for usages such as mail headers etc.
	 * 
	 * @param defaultValue
	 *            Default value to be used if the replacement result is empty.
	 * @return Application company in non unicode.
	 */
	public String getApplicationCompanyAscii(String defaultValue) {
		// Non-ASCII characters are dropped, so "Société" becomes "Socit". If nothing is left,
		// defaultValue is returned.
		return CommonUtils.firstNonEmpty(CommonUtils.replaceNonAsciiCharacters(getApplicationCompany(), ""), defaultValue);
	}

	/**
	 * Get application product information version.
	 * 
	 * @return Application product version.
	 */
	public static ProductVersion getApplicationProductVersion() {
		return VersionService.getProductVersion();
	}

	/**
	 * Get application support email. The resolver does not respect product branding.
	 * 
	 * @return Application support email.
	 */
	public static String getApplicationSupportEmail() {
		return VersionService.getProductVersion().getSupportEmail();
	}

	/**
	 * Consider the tenant as configured if at least one of the settings is not empty (NULL).
	 *
	 * @return True if the branding is configured, False otherwise.
	 */
	public Boolean isConfigured() {
		// The check runs as master, like the settings read, and looks only at
		// CONFIGURED_CRITERIA_SETTINGS.
		return new RunAsClosure() {
			@SuppressWarnings("unchecked")
			@Override
			public <T> T execute() throws Exception {
				return (T) hasNonNullValue(CONFIGURED_CRITERIA_SETTINGS);
			}
		}.runAsMasterNoException();
	}

	/**
	 * Does product support email differs from default product support email
	 *
	 * @return true/false
	 */
	public Boolean isSupportEmailBranded() {
		// This is false when no support email is branded. It is also false when the branded
		// address equals the built-in one.
		return !getProductSupportEmail().equals(VersionService.getProductVersion().getSupportEmail());
	}

	/**
	 * @return branding raw setting with resolved real path to product resources. The expected result should be used for the web context.
	 */
	@Override
	public BrandingInfo getWebSettings() {
		final BrandingInfo bi = getSettings();

		// Path conversion changes the fresh object from getSettings, not any shared state. Callers
		// of getSettings still get userdata-relative paths.
		bi.setBookmarkIconPath(CommonUtils.userdataToWebPath(bi.getBookmarkIconPath()))
				.setLogoPath(CommonUtils.userdataToWebPath(bi.getLogoPath())).setBgPath(CommonUtils.userdataToWebPath(bi.getBgPath()))
				.setFooterLogoPath(CommonUtils.userdataToWebPath(bi.getFooterLogoPath()))
				.setTenantLogoPath(CommonUtils.userdataToWebPath(bi.getTenantLogoPath()));

		return bi;
	}

	/**
	 * Resizing is done only for map type - based on it its done static image resize (resize predefined sizes). Expecting relative file path (userdata).
	 *
	 * @return Map image type with relative file location.
	 */
	public Map<String, String> getRawImagePaths() {
		final BrandingInfo bi = getSettings();

		final Map<String, String> map = new HashMap<>();

		// The tenant logo key is present only in multitenancy mode. In single-tenant mode the map
		// has four entries, not five.
		if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
			map.put(BrandingService.RESIZE_TYPE.TYPE_TENANT.toString(), bi.getTenantLogoPath());
		}

		map.put(BrandingService.RESIZE_TYPE.TYPE_BG.toString(), bi.getBgPath());
		map.put(BrandingService.RESIZE_TYPE.TYPE_LOGO.toString(), bi.getLogoPath());
		map.put(BrandingService.RESIZE_TYPE.TYPE_ICON.toString(), bi.getBookmarkIconPath());
		map.put(BrandingService.RESIZE_TYPE.TYPE_FOOTER.toString(), bi.getFooterLogoPath());

		return map;
	}

	/**
	 * @return file URL of the product logo, or null when no logo is set
	 */
	public String getLogoPath() throws MalformedURLException {
		final String logoPath = getSettings().getLogoPath();
		// File.toURI makes a relative path absolute against the process working directory before
		// it becomes a file URL.
		return logoPath == null ? null : new File(logoPath).toURI().toURL().toExternalForm();
	}

	/**
	 * @return branding raw setting with userdata-relative paths to product resources
	 */
	@SuppressWarnings("unchecked")
	public BrandingInfo getSettings() {
		final BrandingInfo bi = new BrandingInfo();

		// Raw settings are read as master, so the branding values do not depend on the caller's
		// own permissions. Each call builds a new BrandingInfo, so callers may change the returned
		// object freely.
		Map<String, Object> map = new RunAsClosure() {
			@SuppressWarnings("unchecked")
			@Override
			public <T> T execute() throws Exception {
				return (T) getRawSettings();
			}
		}.runAsMasterNoException();

		// @formatter:off
		bi.setBookmarkIconPath(StringUtils.toString(map.get("branding.bookmark.icon.path")))
						  .setLogoPath(StringUtils.toString(map.get("branding.logo.path")))
						  .setBgPath(StringUtils.toString(map.get("branding.bg.path")))
						  .setFooterLogoPath(StringUtils.toString(map.get("branding.footer.logo.path")))
						  .setTenantLogoPath(StringUtils.toString(map.get("branding.tenant.logo.path")))
						  .setProductTitle(StringUtils.toString(map.get("branding.product.title")))
						  .setCompanyTitle(StringUtils.toString(map.get("branding.company.title")))
						  .setWebsiteUrl(StringUtils.toString(map.get("branding.website.url")))
						  .setContactEmail(StringUtils.toString(map.get("branding.contact.email")))
						  .setSupportEmail(StringUtils.toString(map.get("branding.support.email")))
						  .setContactPhone(StringUtils.toString(map.get("branding.contact.phone")))
						  .setHeaderFooterColor(StringUtils.toString(map.get("branding.header.footer.color")))
						  .setHeaderFooterOpacity(StringUtils.toString(map.get("branding.header.footer.opacity")))
						  .setMainBodyColor(StringUtils.toString(map.get("branding.main.body.color")))
						  .setMainBodyOpacity(StringUtils.toString(map.get("branding.main.body.opacity")))
						  .setNavBgColor(StringUtils.toString(map.get("branding.navigation.bg.color")))
						  .setNavActiveItemBgColor(StringUtils.toString(map.get("branding.navigation.active.item.bg.color")))
						  .setNavActiveItemColor(StringUtils.toString(map.get("branding.navigation.active.item.color")))
						  .setNavActiveAccentBgColor(StringUtils.toString(map.get("branding.navigation.active.accent.bg.color")))
						  .setNavItemColor(StringUtils.toString(map.get("branding.navigation.item.color")));
		// @formatter:on

		return bi;
	}
}
