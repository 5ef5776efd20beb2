/*
 * Spring service that keeps product-usage counters in settings and tells ProductUsageService when
 * to send, resume or reset usage bundles in response to tenant lifecycle, license and setting
 * events. Once the alerter is injected, init hands it this instance with addListenersForInstance.
 * The two license handlers share the boolean setting
 * "system.product.usage.before.license.expire.sent": installing a license clears it, and the first
 * expiry event at or under one day sets it, so one send happens per license. Each counter handler
 * does a read, add one, write back on its own setting.
 */
package com.company.product.services.productusage.core;

import com.company.product.services.authentication.events.UserCreatedEvent;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.autoupdate.core.event.UpdateProductStartedEvent;
import com.company.product.services.branding.event.BrandingChangedEvent;
import com.company.product.services.core.event.ApiCalledByUserEvent;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.globalsearch.facade.event.GlobalSearchRunEvent;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.events.JobCreatedEvent;
import com.company.product.services.licensing.events.LicenseExpiresAndGracePeriodDaysChangedEvent;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.security.role.core.event.RoleCreatedEvent;
import com.company.product.services.selfbackup.core.event.BackupSystemStartedEvent;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.livechat.core.event.LiveChatSessionStartedEvent;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;

import javax.annotation.PostConstruct;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ProductUsageEventHandlingService implements TenantLifecycleAware {
	/**
	 * Used both to report caught failures and, in init, to take this instance through
	 * addListenersForInstance.
	 */
	@Autowired
	@Qualifier("AlerterMain")
	protected Alerter				alerter;
	@Autowired
	private ProductUsageService		productUsageService;
	@Autowired
	@Qualifier("SettingsService")
	private SettingsService			settingsService;

	/**
	 * Inclusive threshold in days: a value of 1, 0 or below triggers the pre-expiry send, and 2
	 * does not.
	 */
	private static final int LICENSE_EXPIRES_DAYS_SEND_PRODUCT_USAGE_BUNDLE = 1;

	/**
	 * Runs after injection, so the alerter field is set before it is called here.
	 */
	@PostConstruct
	private void init() {
		this.alerter.addListenersForInstance(this);
	}

	@Override
	public void tenantAfterEnable(final TenantLifecycleRequest request) {
		try {
			new RunAsClosure() {
				@Override
				public <T> T execute() {
					// Only a startup after a product update sends a new bundle (with argument
					// false). Any other enable, including a non-startup one, resumes sending
					// instead. The one-year counter reset is scheduled in both cases.
					if (request.isStartup() && VersionService.isProductUpdated()) {
						ProductUsageEventHandlingService.this.productUsageService.sendProductUsageBundle(false);
					} else {
						ProductUsageEventHandlingService.this.productUsageService.resumeSendProductUsageBundle();
					}
					ProductUsageEventHandlingService.this.productUsageService.scheduleResetProductUsageCounterAfterOneYear();
					// execute is generic, so null satisfies any T.
					return null;
				}
			}.runAs(request.getTid());
		} catch (Throwable t) {
			this.alerter.error(t);
		}
	}

	@Override
	public void tenantDisable(final TenantLifecycleRequest request) throws Exception {
		this.productUsageService.removeTenantData(request.getTid());
	}

	@EventListener
	private void onNewLicenseInstalled(final NewLicenseInstalledEvent event) {
		// Checks the event's tenant, so license installs reported for any tenant other than master
		// are ignored.
		if(!MultitenancyInfoService.isMasterTenant(event.getTenantIdentifier())){
			return;
		}
		
		try {
			// An existing timestamp is kept, so installing another license does not move the start
			// of the one-year counting period.
			if(!this.settingsService.exists("system.product.usage.last.reset.counter.time")) {
				this.settingsService.setValue("system.product.usage.last.reset.counter.time", new DateTime().toString());
			}

			this.productUsageService.scheduleResetProductUsageCounterAfterOneYearForEnabledTenants();
		} catch (SettingServiceException e) {
			this.alerter.error(e);
		}
		if (!this.productUsageService.isDisableDataCollection()) {
			this.productUsageService.sendProductUsageBundlesForEnabledTenants(false);
			// Clearing the flag lets the next expiry countdown trigger a send in
			// onLicenseExpiresAndGracePeriodDaysChanged again.
			try {
				this.settingsService.setValue(
						"system.product.usage.before.license.expire.sent",
						Boolean.FALSE.toString());
			} catch (SettingServiceException e) {
				this.alerter.error(e);
			}
		}
	}

	@EventListener
	private void onLicenseExpiresAndGracePeriodDaysChanged(final LicenseExpiresAndGracePeriodDaysChangedEvent event) {
		// There is no master-tenant check here. Example: days of 1 or 0 pass this test, but the
		// flag read below still blocks a second send for the same license.
		if (event.getExpiresAndGracePeriodDays() <= LICENSE_EXPIRES_DAYS_SEND_PRODUCT_USAGE_BUNDLE) {
			// Check if the usage bundle has been sent already for this
			// expiration
			final boolean sent = this.settingsService.getBooleanValue(
					"system.product.usage.before.license.expire.sent", false);
			if (!sent) {
				this.productUsageService.sendProductUsageBundlesForEnabledTenants(false);
				try {
					// If this write fails, the flag stays false and the next qualifying event
					// sends again.
					this.settingsService.setValue(
							"system.product.usage.before.license.expire.sent",
							Boolean.TRUE.toString());
				} catch (SettingServiceException e) {
					this.alerter.error(e);
				}
			}
		}
	}

	@EventListener
	private void onSettingChanged(final SettingChangedEvent event) {
		// The no-argument check tests the current context, not a tenant carried by the event.
		if (!MultitenancyInfoService.isMasterTenant()) {
			// This logic applies only to the 'master' tenant
			return;
		}
		
		if ("system.product.usage.enable.data.collection".equals(event.getName())) {
			// parseBoolean yields true only for "true" in any case; null or other text gives
			// false, and turning collection off triggers nothing here.
			final boolean enableDataCollection = Boolean.parseBoolean(event.getNewValue());
			if (enableDataCollection) {
				// Data collection is now enabled, resume sending the product
				// usage bundles
				this.productUsageService.resumeSendProductUsageBundleForEnabledTenants();
			}
		}
	}

	@EventListener
	private void onAutoUpdateStarted(final UpdateProductStartedEvent event) throws SettingServiceException {
		incrementAndSave("system.product.usage.auto.update.run.count");
	}

	@EventListener
	private void onLiveChatSessionStarted(final LiveChatSessionStartedEvent event) throws SettingServiceException {
		incrementAndSave("system.product.usage.live.chat.started.count");
	}

	@EventListener
	private void onSelfBackupStarted(final BackupSystemStartedEvent event) throws SettingServiceException {
		incrementAndSave("system.product.usage.self.backup.run.count");
	}

	@EventListener
	private void onJobCreatedFromCalendarView(final JobCreatedEvent event) throws SettingServiceException {
		// Jobs created from any other origin are not counted.
		if (event.getOrigin() != SaveJobRequest.SAVE_ORIGIN.UI_CALENDAR_VIEW) {
			return;
		}
		
		incrementAndSave("system.product.usage.job.created.from.calendar.count");
	}

	@EventListener
	private void onGlobalSearchRun(final GlobalSearchRunEvent event) throws SettingServiceException {
		incrementAndSave("system.product.usage.global.search.run.count");
	}

	@EventListener
	private void onApiCalledByUser(final ApiCalledByUserEvent event) throws SettingServiceException {
		// Same read, add one, write back as incrementAndSave, but it uses a long value, so this
		// count can go past Integer.MAX_VALUE.
		this.settingsService.setValueSilent("system.product.usage.api.called.by.user.count",
				String.valueOf(this.settingsService.getLongValue(
						"system.product.usage.api.called.by.user.count", Long.valueOf(0))
						.longValue() + 1));
	}

	@EventListener
	private void onLocalUserCreated(final UserCreatedEvent event) throws SettingServiceException {
		incrementAndSave("system.product.usage.local.user.created.count");
	}

	@EventListener
	private void onCustomRoleCreated(final RoleCreatedEvent event) throws SettingServiceException {
		incrementAndSave("system.product.usage.custom.role.created.count");
	}

	@EventListener
	private void onBrandConfigUpdated(final BrandingChangedEvent event) throws SettingServiceException {
		incrementAndSave("system.product.usage.brand.configuration.updated.count");
	}

	/**
	 * Reads the setting as an int, using 0 when it is absent, so the first event stores "1". The
	 * value is written back as a decimal string with setValueSilent.
	 */
	private void incrementAndSave(final String settingName) throws SettingServiceException {
		final int newValue = this.settingsService.getIntegerValue(settingName, Integer.valueOf(0)).intValue() + 1;
		this.settingsService.setValueSilent(settingName, String.valueOf(newValue));
	}
}
