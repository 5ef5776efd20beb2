/*
 * Advances each tenant's licensing work time by a measured elapsed interval, then raises or
 * dismisses licensing alarms and runs compliance checks based on the updated state. run turns
 * elapsed nanoseconds into milliseconds and, for every enabled local tenant plus the master, calls
 * addElapsedWorkTime in a system run-as context for that tenant. That method holds the lock on
 * LicensingStateHolder.STATE for the whole update. Within it, it picks the work time, refreshes
 * limited-mode properties, and raises expiry, grace-period, limited-mode and maintenance alarms on
 * the master tenant only. It then checks monitoring limits and persists the state. The two boolean
 * fields keep their values between calls so that mode-entry alarms fire only on a transition.
 */
package com.company.product.services.licensing.core.operations;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.licensing.LicensingUtils;
import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.exception.LicensingServiceException;
import com.company.product.services.licensing.core.integration.LicensingIntegration;
import com.company.product.services.licensing.core.integration.LicensingIntegrationException;
import com.company.product.services.licensing.core.model.LicensingState;
import com.company.product.services.licensing.core.model.LicensingStateHolder;
import com.company.product.services.licensing.events.LicenseCannotBeUsedAlarm;
import com.company.product.services.licensing.events.LicenseExpiredAndGracePeriodActivatedAlarm;
import com.company.product.services.licensing.events.LicenseExpiresAndGracePeriodDaysChangedEvent;
import com.company.product.services.licensing.events.LicenseExpiresDaysChangedEvent;
import com.company.product.services.licensing.events.LicenseHasExpiredAlarm;
import com.company.product.services.licensing.events.LicenseWillExpireAlarm;
import com.company.product.services.licensing.events.LimitedModeEnter;
import com.company.product.services.licensing.events.MaintenanceAndSubscriptionHasEndedAlarm;
import com.company.product.services.licensing.events.MaintenanceAndSubscriptionWillEndAlarm;
import com.company.product.services.licensing.events.MaintenanceHasEndedAlarm;
import com.company.product.services.licensing.events.MaintenanceWillEndAlarm;
import com.company.product.services.licensing.events.MonitoringLimitViolationHardLic17Alarm;
import com.company.product.services.licensing.events.MonitoringLimitViolationHardLic18Alarm;
import com.company.product.services.licensing.license.model.License;
import com.company.product.services.monitoring.metric.core.call.CheckLimitedMonitoringItemUsageRequest;
import com.company.product.services.monitoring.metric.core.call.CheckLimitedMonitoringItemUsageResponse;
import com.company.product.services.monitoring.metric.core.integration.MonitoringServiceIntegration;
import com.company.product.services.monitoring.metric.core.integration.MonitoringServiceIntegrationException;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class AccountElapsedTimeOperation extends AbstractLicensingOperation {

	@Autowired
	private LicensingService licensingService;

	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	/**
	 * The grace-period days-changed info event is raised only while the remaining grace period,
	 * counted in whole days, is at most this value, so at 1 or 0 days.
	 */
	private static final int NOTIFIED_GRACE_PERIOD_EXPIRE_DAYS = 1;

	/**
	 * Set once the limited-mode alarm and LimitedModeEnter event have been raised, so
	 * checkLimitedMode raises them only when limited mode goes from off to on. It is reset when
	 * limited mode ends. It is only changed from inside the STATE lock.
	 */
	private boolean limitedModeActivated = false;

	/**
	 * Set only after the grace-period alarm is actually raised. If a previous license was
	 * reinstalled, or the remaining grace time is not positive, it stays false and the check
	 * repeats on the next call.
	 */
	private boolean gracePeriodModeActivated = false;

	public void run(final long elapsedNanos) {
		if (elapsedNanos > 0) {
			// run for each local tenant
			for (final String tid : multitenancyInfoService.getEnabledLocalTenantsWithMaster().keySet()) {
				new RunAsClosure() {
					@Override
					public <T> T execute() throws Exception {
						// update the elapsed time
						addElapsedWorkTime(elapsedNanos / 1000000);
						return null;
					}
				}.runAsSystemNoException(tid);
			}
		} else {
			// A zero or negative interval updates nothing for any tenant; it is only logged.
			alerter.l7info("services.licensing.negative.nanotime");
		}
	}

	private void addElapsedWorkTime(long addMilliseconds) throws LicensingServiceException {
		try {
			// first get current state for tenant
			synchronized (LicensingStateHolder.STATE) {
				LicensingState lState = LicensingStateHolder.STATE.get();
				if (lState == null) {
					// With no state for the current tenant, nothing is updated or persisted.
					return;
				}
				long relativeWorkTime = lState.getTimeWorkedMillis() + addMilliseconds;
				DateTime now = DatetimeUtils.getCurrentDatetime();
				// Absolute time is whole seconds since the license install date times 1000. It is
				// -1 when no license is installed.
				long absoluteWorkTime = lState.hasLicenseInstalled() ? (Seconds
						.secondsBetween(lState.getLicenseInstallDate(), now).getSeconds() * 1000) : -1;
				// use the absolute time unless it is negative or behind the relative time
				long workTime = 0;
				// The 1000 ms slack covers truncation to whole seconds. Example: installed 100 s
				// ago gives 100000. Relative 100500 keeps absolute (101000 >= 100500), while
				// relative 101200 uses relative. A clock before the install date makes absolute
				// negative, so relative is used.
				if ((absoluteWorkTime >= 0) && ((absoluteWorkTime + 1000) >= relativeWorkTime)) {
					workTime = absoluteWorkTime;
				} else {
					workTime = relativeWorkTime;
				}
				// update with the worked time
				lState.updateWorkingTime(workTime);

				// ************* compute the isLimited section **************
				// update the properties
				lState.updateLimitedModeProps(lState.isLimitedMode());
				// subscription limited mode applied
				if (lState.updatePerpetualWithSubscriptionLimitedModeProps(lState
						.isPerpetualWithSubscriptionLimitedMode())) {
					alerter.l7info("services.licensing.subscription.limited.mode.enter");
					// do compliance check for jobs db, monitoring
					licensingService.checkAllJobsLicenseCompliance();
					licensingService.checkMonitoringLicenseCompliance(false);
				}

				// save the total work time of the product for this tenant/account
				licenseService.updateTimeWorkedForActiveLicense(workTime);

				if (MultitenancyInfoService.isMasterTenant()) {
					// here do operations only at master account

					// notify users
					notifyUsers();

					// check is grace period mode is applied and notify admin
					// here - only if activation of grace mode just happen - in the moment when the
					// period expired
					checkGracePeriodMode(lState.isGracePeriodMode());

					// check is limited mode is applied and notify admin
					// here - only if activation of limited mode just happen - in the moment when
					// the grace period is just expired
					// or when limited mode is made from beginning
					checkLimitedMode(lState.isLimitedMode(), lState.isInvalidMed());

					// check for maintenance end only at master account
					if (lState.isMaintenanceHasEnded()) {
						// Each branch pairs the ended alarm with its matching will-end alarm,
						// chosen by whether the license is perpetual with subscription.
						Class alarmClass;
						Class previousAlarmClass;
						AbstractEvent alarm;
						if (lState.isPerpetualWithSubscription()) {
							alarmClass = MaintenanceAndSubscriptionHasEndedAlarm.class;
							previousAlarmClass = MaintenanceAndSubscriptionWillEndAlarm.class;
							alarm = new MaintenanceAndSubscriptionHasEndedAlarm(brandingResolver);
						} else {
							alarmClass = MaintenanceHasEndedAlarm.class;
							previousAlarmClass = MaintenanceWillEndAlarm.class;
							alarm = new MaintenanceHasEndedAlarm(brandingResolver);
						}
						// The ended alarm is raised only while no undismissed one exists. When it
						// is raised, the earlier will-end alarm is dismissed, so repeated calls do
						// not stack alarms.
						if (!alerter.existNotDismissed(alarmClass)) {
							alerter.alarmWarning(EventConstants.SOURCE.LICENSING, alarm);
							
							// dismiss the previous maintenance will be about to end alarm
							alerter.dismissAlarmsWithName(previousAlarmClass);
						}
					}
				}
				// check limits for socket/vm
				assertMonitoringViolationLimitCountHardly();
				
				// save the state after update the counters, new version of the license and so on
				persistState(lState);
			}
		} catch (Throwable t) {
			throw new LicensingServiceException(t);
		}
	}
	
	/**
	 * Reads STATE without taking its own lock, relying on addElapsedWorkTime holding it. One
	 * request, built from the tenant's limits and the master's global socket limit (which may be
	 * null), is sent to every licensing integration. The exceed count is then forwarded to the
	 * monitoring integration with the same key.
	 */
	private void assertMonitoringViolationLimitCountHardly() {
		try {
			LicensingState lState = LicensingStateHolder.STATE.get();
			if (lState == null) {
				return;
			}
			// get a global socket from master properties
			Integer globalSocketLimit = LicensingStateHolder.STATE.getMaster().getProperty(LicensingConstants.PROPERTY.SOCKET_COUNT, null);
			// check if socket & vm is in its limit
			CheckLimitedMonitoringItemUsageRequest request = new CheckLimitedMonitoringItemUsageRequest()
					.setWorkloadLicense(lState.isWorkloadLicense()).setSocketLimit(lState.getLicenseSocketLimitValue())
					.setVmLimit(lState.getLicenseVmLimitValue()).setGlobalSocketLimit(globalSocketLimit)
					.setLimitMode(lState.getLicenseUnitLimitType());
			// for each integration
			IntegrationHolder<LicensingIntegration> licensingIntegrations = integrationLocatorService.getIntegrations(LicensingIntegration.class);
			// Each integration key is handled on its own. The integration is looked up again by
			// key from the locator on each pass.
			for (Enum hvType : licensingIntegrations.getIntegrationKeys()) {
				LicensingIntegration integration = (LicensingIntegration)integrationLocatorService
						.getIntegrations(LicensingIntegration.class).get(hvType);
				// check if socket & vm is in its limit
				CheckLimitedMonitoringItemUsageResponse checkResponse = integration
						.checkValidLimitedMonitoringItemUsages(request);
				// A null response skips this key entirely, including the exceed update below.
				if(checkResponse == null){
					continue;
				}
				// The monitoring integration is looked up with the same key as the licensing one.
				MonitoringServiceIntegration monitoringServiceIntegration = (MonitoringServiceIntegration)integrationLocatorService
						.getIntegrations(MonitoringServiceIntegration.class).get(hvType);
				// get exceeded count of metric
				Integer totalExceed = null;
				// if monitoring license allow to create new VM and usage socket or vm exceed limit
				if (licensingService.canDo(LicensingConstants.PROPERTY.MONITORING_CAN_CREATE, false)
						&& !checkResponse.isLimits()) {
					// Workload exceed takes precedence when positive: workload 3 gives 3, while
					// workload 0 with socket 2 gives 2.
					totalExceed = checkResponse.getTotalWorkLoadExceed() > 0 ? checkResponse.getTotalWorkLoadExceed()
							: checkResponse.getTotalSocketExceed();
					// Both hard-limit alarms are raised only when monitoring may create items and
					// the response reports the limits are not kept.
					alerter.alarmError(EventConstants.SOURCE.LICENSING,
							new MonitoringLimitViolationHardLic17Alarm(totalExceed, brandingResolver.getProductSalesEmail()));

					alerter.alarmError(EventConstants.SOURCE.MONITORING, new MonitoringLimitViolationHardLic18Alarm(brandingResolver.getProductSalesEmail()));
				}
				// otherwise dismiss the limit violation alarms
				else {
					// In every other case both violation alarms are dismissed and totalExceed
					// stays null.
					alerter.dismissAlarmsWithName(MonitoringLimitViolationHardLic17Alarm.class);
					alerter.dismissAlarmsWithName(MonitoringLimitViolationHardLic18Alarm.class);
				}
				// save exceeding - no matter it exceeds now or not
				String tenantUuid = AuthenticationInfoService.getCurrentTenantUuidOfUser();
				// Null is passed when there is no violation, so the monitoring side receives the
				// current value on every call.
				monitoringServiceIntegration.processExceedMonitoringItem(tenantUuid, totalExceed);
			}
		} catch (LicensingIntegrationException | MonitoringServiceIntegrationException e) {
			// Only these two exception types are reported here. Anything else propagates to
			// addElapsedWorkTime, which wraps it in LicensingServiceException.
			alerter.error(e);
		}
	}

	/**
	 * Handles three time checks, each raising an alarm once and afterwards refreshing its text:
	 * license expiry while expiry time remains, the grace period once it has run out, and
	 * maintenance end.
	 */
	private void notifyUsers() {
		LicensingState lState = LicensingStateHolder.STATE.get();
		if (lState == null) {
			return;
		}
		// if license has relative expiration
		if (lState.hasRelativeExpiration()) {
			// Not positive means the expiry time has passed, so the grace-period branch below is
			// taken instead.
			long whenExpiresMs = lState.getExpiresIn();
			if (whenExpiresMs > 0) {
				DateTime now = DatetimeUtils.getCurrentDatetime();
				// Milliseconds are truncated to seconds and daysBetween counts whole days. For
				// example, 4.5 days left gives 4, which is within the 5-day window when not in
				// subscription mode.
				DateTime expireDate = now.plusSeconds((int) (whenExpiresMs / 1000));
				Days expiresDays = Days.daysBetween(now, expireDate);
				// if license will expire soon
				Boolean isSubscriptionMode = lState.getProperty(LicensingConstants.PROPERTY.SYS_SUBSCRIPTION_MODE, false);
				// Subscription mode, defaulting to false, widens the warning window from 5 to 10
				// days.
				Days notifyIn = Days.days(isSubscriptionMode ? 10 : 5);
				try {
					if (expiresDays.getDays() <= notifyIn.getDays()) {
						LicenseWillExpireAlarm alarm = new LicenseWillExpireAlarm(brandingResolver, expireDate);
						// An existing undismissed alarm only gets its title and description
						// refreshed, so the shown expiry date stays current without raising a
						// second alarm.
						if (!alerter.existNotDismissed(LicenseWillExpireAlarm.class)) {
							alerter.alarmWarning(EventConstants.SOURCE.LICENSING, alarm);
						} else {
							alerter.updateTitleAndDescriptionNotDismissed(LicenseWillExpireAlarm.class,
									alarm.getTitle(), alarm.getDescription());
						}
					}
					// The days-changed info event fires only when the whole-day count differs from
					// the last notified value, and that value is updated first.
					if (expiresDays.getDays() != getNotifiedExpiresDays()) {
						setNotifiedExpiresDays(expiresDays.getDays());
						alerter.alarmInfo(EventConstants.SOURCE.LICENSING,
								new LicenseExpiresDaysChangedEvent(expiresDays.getDays()));
					}
				} catch (EventServiceException e) {
					alerter.error(e);
				}
			}
			// if grace period
			else {
				// A grace time of zero or less raises nothing here; checkLimitedMode handles what
				// follows.
				long whenGradePeriodEndsInMs = lState.getGracePeriodEndsIn();
				if (whenGradePeriodEndsInMs > 0) {
					DateTime now = DatetimeUtils.getCurrentDatetime();
					DateTime gradePeriodExpireDate = now.plusSeconds((int) (whenGradePeriodEndsInMs / 1000));
					Days gradePeriodExpireDays = Days.daysBetween(now, gradePeriodExpireDate);
					try {
						LicenseExpiredAndGracePeriodActivatedAlarm alarm = new LicenseExpiredAndGracePeriodActivatedAlarm(
								brandingResolver, gradePeriodExpireDate);
						if (!alerter.existNotDismissed(LicenseExpiredAndGracePeriodActivatedAlarm.class)) {
							alerter.alarmWarning(EventConstants.SOURCE.LICENSING, alarm);
						} else {
							alerter.updateTitleAndDescriptionNotDismissed(
									LicenseExpiredAndGracePeriodActivatedAlarm.class,
									alarm.getTitle(), alarm.getDescription());
						}
						// Unlike the expiry branch, there is no change check, so this info event
						// is raised on every call while 1 or 0 whole days remain.
						if (gradePeriodExpireDays
								.getDays() <= NOTIFIED_GRACE_PERIOD_EXPIRE_DAYS) {
							alerter.alarmInfo(EventConstants.SOURCE.LICENSING,
									new LicenseExpiresAndGracePeriodDaysChangedEvent(gradePeriodExpireDays.getDays()));
						}
					} catch (EventServiceException e) {
						alerter.error(e);
					}
				}
			}
		}
		// if has maintenance
		if (lState.hasRelativeMaintenanceEnd()) {
			long whenExpiresMs = lState.getMaintenanceEndsIn();
			if (whenExpiresMs > 0) {
				DateTime now = DatetimeUtils.getCurrentDatetime();
				DateTime expireDate = now.plusSeconds((int) (whenExpiresMs / 1000));
				Days expiresDays = Days.daysBetween(now, expireDate);
				// if maintenance will end soon
				Days notifyIn1 = Days.days(60);
				Days notifyIn2 = Days.days(30);
					try {
						// if notify time
						if (expiresDays.getDays() <= notifyIn1.getDays()) {
							Class alarmClass;
							AbstractEvent alarm;
							if (lState.isPerpetualWithSubscription()) {
								alarmClass = MaintenanceAndSubscriptionWillEndAlarm.class;
								alarm = new MaintenanceAndSubscriptionWillEndAlarm(brandingResolver, expireDate);
							} else {
								alarmClass = MaintenanceWillEndAlarm.class;
								alarm = new MaintenanceWillEndAlarm(brandingResolver, expireDate);
							}
							// if just notify
							if (!alerter.existNotDismissed(alarmClass)) {
								alerter.alarmWarning(EventConstants.SOURCE.LICENSING, alarm);

								try {
									Boolean regenerated = expiresDays.getDays() <= notifyIn2.getDays() ? Boolean.TRUE
											: Boolean.FALSE;
									settingsService.setValue("system.licensing.lic13.regenerated", regenerated.toString());
								} catch (SettingServiceException e) {
									alerter.error(e);
								}
							}
							// else regenerate
							else {
								// Example: an alarm raised at 45 days stores false. At 30 days the
								// flag is still false, so the alarm is dismissed, raised again,
								// and the flag set to true. Later calls only refresh its text.
								boolean shouldRegenerate = expiresDays.getDays() <= notifyIn2.getDays()
										&& !settingsService.getBooleanValue("system.licensing.lic13.regenerated",
												false);
								// recreate
								if (shouldRegenerate) {
									alerter.dismissAlarmsWithName(alarmClass);
									alerter.alarmWarning(EventConstants.SOURCE.LICENSING, alarm);
									try {
										settingsService.setValue("system.licensing.lic13.regenerated",
												Boolean.TRUE.toString());
									} catch (SettingServiceException e) {
										alerter.error(e);
									}
								}
								// just update content
								else {
									alerter.updateTitleAndDescriptionNotDismissed(alarmClass, alarm.getTitle(),
											alarm.getDescription());
								}

							}
						}
					} catch (EventServiceException e) {
						alerter.error(e);
					}

			}
		}
	}

	/**
	 * isInvalidMed selects the cannot-be-used alarm instead of the has-expired alarm. Any failure
	 * is logged, and if it happens before the flag is set, the whole entry sequence is retried on
	 * the next call.
	 */
	private void checkLimitedMode(boolean isLimitedActive, boolean isInvalidMed) {
		try {
			if (isLimitedActive) {
				if (!limitedModeActivated) {
					// alarm: license cannot be used or has expired
					alerter.alarmError(EventConstants.SOURCE.LICENSING,
							isInvalidMed ? new LicenseCannotBeUsedAlarm(brandingResolver)
									: new LicenseHasExpiredAlarm(brandingResolver));

					// limited mode enter event
					alerter.eventInfo(EventConstants.SOURCE.LICENSING, new LimitedModeEnter());

					// dismiss the grace period alarm
					alerter.dismissAlarmsWithName(LicenseExpiredAndGracePeriodActivatedAlarm.class);

					limitedModeActivated = true;
				}
			} else {
				// While not limited, both alarms are dismissed on every call, not only on the
				// transition.
				limitedModeActivated = false;
				// dismiss the expired / cannot be used alarms
				alerter.dismissAlarmsWithName(LicenseHasExpiredAlarm.class, LicenseCannotBeUsedAlarm.class);

			}
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	/**
	 * On the first call in grace mode, an active trial or promo license is rolled back to its
	 * previous license if one exists. Compliance is then rechecked and no grace alarm is raised.
	 * Otherwise the grace alarm is raised and the will-expire alarm dismissed.
	 */
	private void checkGracePeriodMode(boolean isGracePeriodMode) {
		try {
			if (isGracePeriodMode) {
				if (!gracePeriodModeActivated) {
					boolean newLicenseInstalled = false;
					try {
							// ****** try to rollback to previous if it is valid trial or promo ****
							License activeLicense = licenseService.getActiveLicense();
							if (activeLicense != null && (activeLicense.getType() == LicensingConstants.TYPE.TRIAL
									|| activeLicense.getType() == LicensingConstants.TYPE.PROMO)) {
								ProductLicense productLicense = licenseService.findPreviousLicense();
								// yes - there is a backup with previous license for this account
								if (productLicense != null) {
									// update properties and so on
									doInstallExistingLicense(productLicense, true);
									newLicenseInstalled = true;

									// re-check compliance for the reinstalled license
									licensingService.checkAllJobsLicenseCompliance();
									licensingService.checkMonitoringLicenseCompliance(false);
								}
							} else {
								// Logged when the active license is null or neither trial nor
								// promo. A trial or promo without a previous license logs nothing
								// and falls through to the alarm.
								alerter.l7info("services.licensing.cannot.rollback.to.previous",String.valueOf(activeLicense));
							}
					} catch (Throwable t) {
						// A rollback failure is only logged. If it happens before
						// newLicenseInstalled is set, the grace alarm path below still runs.
						alerter.error(t);
					}
					if (!newLicenseInstalled) {
						// get remaining time to expire
						long whenGradePeriodExpiresMs = LicensingStateHolder.STATE.get().getGracePeriodEndsIn();
						// With no remaining grace time, no alarm is raised and the flag stays
						// false, so the next call tries again.
						if (whenGradePeriodExpiresMs > 0) {
							DateTime now = DatetimeUtils.getCurrentDatetime();
							DateTime gradePeriodExpireDate = now.plusSeconds((int) (whenGradePeriodExpiresMs / 1000));
							// alarm: license has expired and grace period activated
							alerter.alarmWarning(EventConstants.SOURCE.LICENSING,
									new LicenseExpiredAndGracePeriodActivatedAlarm(brandingResolver,
											gradePeriodExpireDate));
							// dismiss the license will expire alarm
							alerter.dismissAlarmsWithName(LicenseWillExpireAlarm.class);
							gracePeriodModeActivated = true;
						}
					}
				}
			} else {
				// While not in grace mode, the grace alarm is dismissed on every call.
				gracePeriodModeActivated = false;
				// dismiss the grace period alarm
				alerter.dismissAlarmsWithName(LicenseExpiredAndGracePeriodActivatedAlarm.class);
			}
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	/**
	 * The resolved type is used only in the log line. The install passes skipCheckAllocation
	 * through with false as the last argument, and any failure is wrapped in
	 * LicensingServiceException.
	 */
	private void doInstallExistingLicense(ProductLicense productLicense, boolean skipCheckAllocation)
			throws LicensingServiceException {
		try {
			LicensingConstants.TYPE type = LicensingUtils.resolveType(productLicense.getRawType(), productLicense.getProperties());
			alerter.l7info("services.licensing.installing.existing", type, productLicense.getProductVersion(),
					productLicense.getPurpose(), productLicense.getVendor(), productLicense.getOwnerName(),
					productLicense.getUuid());
			licensingService.installProductLicense(productLicense, skipCheckAllocation, false);
		} catch (Throwable t) {
			throw new LicensingServiceException(t);
		}
	}

}
