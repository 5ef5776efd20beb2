/*
 * Checks whether the onboard local transporter should be created and reports the outcome. With the
 * auto-create setting on, importLocalTransporter either registers a new local transporter, after a
 * liveness check, a ping, a random key injection and a restart, or reuses the existing one, then
 * runs discovery while its creation is pending. Success clears both onboard settings so the import
 * is not repeated; a defaults-satisfied event then reports whether a local transporter exists. run
 * returns false on any failure or unfinished step and leaves the settings in place for a later
 * attempt.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.call.AddTransporterRequest;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.call.PingTransporterRequest;
import com.company.product.services.transporter.core.call.PingTransporterResponse;
import com.company.product.services.transporter.core.event.OnboardTransporterCreatedEvent;
import com.company.product.services.transporter.core.event.TransporterServiceDefaultsSatisfiedEvent;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.NetUtils;
import com.company.product.utils.encryption.EncryptionException;
import com.company.product.utils.encryption.EncryptionUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ImportOnboardTransporterOperation extends AbstractTransporterOperation {
	
	@Autowired @Qualifier("SettingsService")
	private SettingsService settingsService;
	@Autowired
	private UserdataSettingsService userdataSettingsService;
	@Autowired
	private TransporterHostService transporterHostService;

	public boolean run() {
		return checkOnboardTransporter();
	}
	
	private boolean checkOnboardTransporter() {
		try {
			// Defaults to false when unset, so without the setting no import is tried and only the
			// event below is sent.
			boolean autoCreate = settingsService.getBooleanValue("system.transporter.onboard.auto.create", false);
			TransporterHost localTransporter = transporterService.getLocalTransporter();
			if (autoCreate) {
				if (!importLocalTransporter(localTransporter)) {
					return false;
				}
				
				// Re-read after the import, since the import may have created the local
				// transporter or changed it.
				localTransporter = transporterService.getLocalTransporter();
			}
			// Sent whether or not autoCreate was set; it carries only whether a local transporter
			// now exists.
			alerter.event(PlatformEventConstants.SEVERITY.INFO, EventConstants.SOURCE.TRANSPORTER, new TransporterServiceDefaultsSatisfiedEvent(localTransporter != null));
			return true;
		} catch (Throwable t) {
			// Every exception from the checks or the import ends here, so run never throws, and
			// the auto-create setting stays as it was.
			alerter.error(t);
			return false;
		}
	}

	private boolean importLocalTransporter(TransporterHost localTransporter) throws SettingServiceException, TransporterServiceException, EncryptionException {
		// Import work goes ahead unless the product is flagged as updated and no local transporter
		// exists; that case takes the skip branch and still clears the settings.
		if (!VersionService.isProductUpdated() || localTransporter != null) {
			if (localTransporter == null) {
				alerter.l7info("services.transporter.detecting.transporter.setup");

				// Port and data-port range come from user data settings with CommonConstants
				// defaults; the load factor comes from system settings with no default given here.
				Integer port = userdataSettingsService.getIntegerValue("transporter.port1", CommonConstants.DEFAULT_TRANSPORTER_PORT);
				Integer rangeStart = userdataSettingsService.getIntegerValue("transporter.range1Start", CommonConstants.DEFAULT_TRANSPORTER_RANGE_START);
				Integer rangeEnd = userdataSettingsService.getIntegerValue("transporter.range1End", CommonConstants.DEFAULT_TRANSPORTER_RANGE_END);

				Integer maxLoad = settingsService.getIntegerValue("system.transporter.default.max.onboard.load");
				
				// The detected local IP becomes the host of both the add request and the unsaved
				// probe object below.
				NetUtils.GetLocalIpResponse localIpResponse = NetUtils.getLocalIp();
				alerter.l7info("services.transporter.detecting.transporter.address2", localIpResponse.getIp());

				String applicationName = BrandingResolver.getApplicationName();
				AddTransporterRequest request = new AddTransporterRequest().setName(Lang.get("services.transporter.default.name")).setLoadFactor(maxLoad)
						.setAdditionalLoadFactor(0).setLoggingLevel(TransporterHost.LOGGING_LEVEL.AUTO)
						.setDescription(Lang.get("services.transporter.default.descr", applicationName)).setPreventModification(false)
						.setMonitorAddressChanges(true).
						setFirewalled(false).setLocal(true).setHost(localIpResponse.getIp()).setPort(port).setDataPortRangeStart(rangeStart).setDataPortRangeEnd(rangeEnd);
				
				// An unsaved TransporterHost with a fresh RuntimeInfo mirrors the request's fields
				// so the transporter can be checked and pinged before anything is stored.
				RuntimeInfo ri = new RuntimeInfo();
				localTransporter = new TransporterHost().setName(Lang.get("services.transporter.default.name")).setHost(localIpResponse.getIp()).setPort(port)
						.setDataPortRangeStart(rangeStart).setDataPortRangeEnd(rangeEnd).setLoadFactor(maxLoad).setLoggingLevel(TransporterHost.LOGGING_LEVEL.AUTO).setRuntimeInfo(ri);
				
				// Two gates come before the key is injected: a liveness check, then a ping whose
				// UUID is needed later for the pre-shared key; if either fails, false is returned
				// and the settings are not cleared.
				if (!transporterHostService.checkTransporterAlive(localTransporter)) {
					alerter.info(Lang.get("service.transporter.can.not.ping"));
					return false;
				}
				
				PingTransporterRequest pingTransporterRequest = new PingTransporterRequest();
				pingTransporterRequest.setTransporterHost(localTransporter);
				PingTransporterResponse pingTransporterResponse = transporterService.ping(pingTransporterRequest);
				if (pingTransporterResponse.getError() != null) {
					alerter.info(pingTransporterResponse.getError().toString());
					return false;
				}
				
				// inject key on transporter, restart it and add it
				String masterPassword = null;
				// Key injection and restart are one step; if either throws, nothing is added and
				// false is returned.
				try {
					masterPassword = transporterService.injectRandomKeyOnLocalTransporterOperation();
					transporterService.restartLocalTransporter();
				} catch (Exception e) {
					alerter.error(e);
					return false;
				}
				
				// With a null password the transporter is added without a master password or
				// pre-shared key.
				if(masterPassword!=null) {
					alerter.info("pingTransporterResponse :"+pingTransporterResponse.getUuid());
					// The key is derived from the pinged transporter's UUID and the injected
					// password, then hex-encoded into the request.
					byte[] key = EncryptionUtils.generatePresharedKey(pingTransporterResponse.getUuid(),masterPassword);
					request.setMasterPassword(masterPassword).setPreSharedKey(DeployUtils.encodeHex(key));
				}
				
				EditTransporterResponse response = transporterService.add(request);
				localTransporter = response.getTransporterHost();
			}
			
			// This also applies to a local transporter that already existed: if its creation is
			// still pending, discovery is run and the host is re-read.
			if (localTransporter.getStateInfo().getChangeStatus().createIsPending()) {
				DiscoverTransporterRequest discoverTransporterRequest = new DiscoverTransporterRequest().setTransporterHost(localTransporter);
				transporterService.discover(discoverTransporterRequest);

				localTransporter = transporterService.getLocalTransporter();
				// If creation is still pending after discovery, false leaves auto-create on for
				// another attempt; otherwise the created event is raised.
				if (localTransporter.getStateInfo().getChangeStatus().createIsPending()) {
					return false;
				} else {
					alerter.event(PlatformEventConstants.SEVERITY.INFO, EventConstants.SOURCE.TRANSPORTER, new OnboardTransporterCreatedEvent());
				}
			}
		} else {
			alerter.l7info("services.transporter.default.transporter.skip");
		}
		
		// Reached on success and on the skip branch; turning off auto-create and clearing the
		// stored master password stops later calls from importing again.
		settingsService.setValue("system.transporter.onboard.auto.create", Boolean.FALSE.toString());
		settingsService.setValue("system.transporter.onboard.master.password", null);
		return true;
	}

}
