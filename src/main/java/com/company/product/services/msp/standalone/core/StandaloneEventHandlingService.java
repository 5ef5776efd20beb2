/*
 * Keeps the standalone socket connection in step with the license's ALLOW_ADD_MSP permission,
 * outside multitenancy mode only. At tenant startup it registers its listeners with the alerter
 * and applies the current state; each newly installed license applies it again, disconnecting and
 * raising an alarm if a live connection is no longer licensed.
 */
package com.company.product.services.msp.standalone.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.msp.standalone.event.STLicenseNotSupportedAlarm;
import com.company.product.services.msp.standalone.socket.StandaloneSocketConnectionService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class StandaloneEventHandlingService implements TenantLifecycleAware {
	private final LicensingService licensingService;
	private final StandaloneSocketConnectionService standaloneSocketConnectionService;
	private final BrandingResolver brandingResolver;
	@Qualifier("AlerterMSPConnection")
	private final Alerter alerter;
	@Qualifier("SettingsService")
	private final SettingsService settingsService;

	@Override
	public void tenantEnable(TenantLifecycleRequest request) throws Exception {
		// Only the startup enable in single-tenant mode acts, so later enable requests do not
		// repeat listener registration or thread setup.
		if (!MultitenancyInfoService.isMultitenancyModeEnabled() && request.isStartup()) {
			alerter.addListenersForInstance(this);
			updateStandaloneListeningState(true);
		}
	}

	@EventListener
	private void onNewLicenseInstalled(NewLicenseInstalledEvent event) {
		if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
			return;
		}
		updateStandaloneListeningState(false);
	}

	/**
	 * Unlicensed shuts the connection service down; licensed sets up the connection and check
	 * threads and then dismisses any earlier license alarm, with failures logged rather than
	 * thrown.
	 */
	private void updateStandaloneListeningState(boolean startup) {
		boolean canDo = licensingService.canDo(LicensingConstants.PROPERTY.ALLOW_ADD_MSP, false);
		// Boolean.TRUE.equals treats a null connection state as not connected.
		boolean isConnected = Boolean.TRUE.equals(standaloneSocketConnectionService.isConnected());

		alerter.l7info("services.st.update.standalone.listening.state.info", startup, isConnected, canDo);

		// Only a license change, never startup, disconnects and alarms; e.g. startup=false,
		// connected=true, canDo=false disconnects, raises the alarm carrying the sales email, then
		// shuts down below.
		if (!startup && isConnected && !canDo) {
			standaloneSocketConnectionService.disconnect(alerter, settingsService);

			alerter.alarmWarning(EventConstants.SOURCE.MSP,
					new STLicenseNotSupportedAlarm(brandingResolver.getProductSalesEmail()));
		}

		if (!canDo) {
			standaloneSocketConnectionService.shutdown();
		} else {
			try {
				standaloneSocketConnectionService.setupConnectionThread();
				standaloneSocketConnectionService.setupCheckConnectThread();

				alerter.dismissAlarmsWithName(STLicenseNotSupportedAlarm.class);

			} catch (Throwable t) {
				alerter.error(t);
			}
		}
	}
}
