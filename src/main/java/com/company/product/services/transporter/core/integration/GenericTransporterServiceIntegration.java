/*
 * Adapts generic transporter hosts to the integration contract. Most operations here are no-ops,
 * fixed answers or refusals with FeatureNotSupportedException. Real work happens only in upgrade.
 * It reattaches the host through gr and runs under the UPGRADE_TRANSPORTER lock reason via
 * runRepoAwareOperation. It then picks the Linux or Windows deployment service from the host's OS,
 * and stores a changed key through transporterHostService. Discovery is always allowed; upgrade
 * only when TransporterVersionService supports it via API.
 */
package com.company.product.services.transporter.core.integration;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.transporter.core.TransporterVersionService;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.core.call.DetectTransporterKeyOnHostRequest;
import com.company.product.services.transporter.core.call.DetectTransporterKeyOnHostResponse;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.integration.call.CleanupFailedDiscoveryRequest;
import com.company.product.services.transporter.core.integration.call.DeployTransporterResponse;
import com.company.product.services.transporter.core.integration.call.DetectOrInjectKeyResponse;
import com.company.product.services.transporter.core.integration.call.PrepareForDiscoveryRequest;
import com.company.product.services.transporter.core.integration.call.PrepareForDiscoveryResponse;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterRequest;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterResponse;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GenericTransporterServiceIntegration extends AbstractTransporterServiceIntegration {

	/**
	 * Receives upgrades for hosts whose runtime OS upper-cases to LINUX; the Windows service below
	 * gets WINDOWS.
	 */
	@Autowired
	private GenericLinuxTransporterDeploymentService genericLinuxTransporterDeploymentService;

	@Autowired
	private GenericWindowsTransporterDeploymentService genericWindowsTransporterDeploymentService;

	/**
	 * Used only to persist a new key returned by a successful upgrade.
	 */
	@Autowired
	private TransporterHostService transporterHostService;

	@Override
	public DeployTransporterResponse deploy(TransporterHost transporterHost, ProgressListener progressListener,
			TransporterHost proxyTransporterHost) throws TransporterServiceIntegrationException {
		// Generic hosts are never deployed here; callers get FeatureNotSupportedException instead
		// of a response.
		throw new FeatureNotSupportedException("Generic transporter cannot be deployed");
	}

	@Override
	public List<TransporterHost> getOutdatedTransportersCandidates() throws TransporterServiceIntegrationException {
		// No generic host is ever offered as an upgrade candidate.
		return Collections.emptyList();
	}

	@Override
	public boolean canStartDiscovery(DiscoverTransporterRequest request) throws TransporterServiceIntegrationException {
		return true;
	}

	@Override
	public boolean canStartUpgrade(DiscoverTransporterRequest request) throws TransporterServiceIntegrationException {
		// Unlike discovery, upgrade depends on the host's version being able to upgrade via the
		// API.
		return TransporterVersionService.supportsUpgradeViaApi(request.getTransporterHost());
	}

	@Override
	public UpgradeTransporterResponse upgrade(UpgradeTransporterRequest request)
			throws TransporterServiceIntegrationException {
		try {
			// The reattached host, not the request's instance, is used for the rest of the
			// upgrade, including the key comparison.
			final TransporterHost th = gr.reattach(request.getTransporterHost());
			final ProgressListener pl = request.getProgressListener();
			// Single-element holder lets the lambda hand its result back, since a lambda cannot
			// assign a local. It stays null if the deployment service throws and the error is
			// swallowed below.
			final UpgradeTransporterResponse[] response = { null };

			runRepoAwareOperation(th, LockingConstants.LOCK_REASON.UPGRADE_TRANSPORTER, () -> {
				try {
					// The inner request carries the reattached host, the caller's listener and the
					// proxy taken from the host's deployment info. The caller's upgrade mode and
					// entrance credentials are not copied into it.
					UpgradeTransporterRequest upgradeRequest = new UpgradeTransporterRequest().setTransporterHost(th)
							.setProgressListener(pl).setProxyTransporterHost(th.getProxyTransporterFromDeploymentInfo(gr));
					UpgradeTransporterResponse upgradeResponse = null;

					// The OS match is case-insensitive: "Linux" becomes "LINUX" and goes to the
					// Linux service, while any other value, such as "SOLARIS", is refused.
					switch (th.getRuntimeInfo().getOs().toUpperCase()) {
					case "LINUX":
						upgradeResponse = genericLinuxTransporterDeploymentService
								.upgrade(upgradeRequest);
						break;
					case "WINDOWS":
						upgradeResponse = genericWindowsTransporterDeploymentService
								.upgrade(upgradeRequest);
						break;
					default:
						throw new FeatureNotSupportedException();
					}

					response[0] = upgradeResponse;

					if (response[0].getResult().equals(UpgradeTransporterResponse.RESULT.SUCCEEDED)) {
						String key = response[0].getKeyAsString();
						// A key is written only after SUCCEEDED, and only when one was reported
						// and differs from the stored one. For example, a returned "abc" against a
						// stored "abc" writes nothing.
						if (key != null && !key.equals(th.getRuntimeInfo().getKey())) {
							transporterHostService.updateKey(th, key);
						}
					}

				} catch (GenericTransporterDeploymentServiceException e) {
					// In TRY_UPGRADE_OUTDATED mode a deployment failure is only passed to
					// alerter.error and the method returns null. Any other mode, including a null
					// mode, rethrows.
					if (request.getUpgradeMode() != DiscoverTransporterRequest.UPGRADE_MODE.TRY_UPGRADE_OUTDATED) {
						throw e;
					}

					alerter.error(e);
				}
			});

			return response[0];

		} catch (Throwable t) {
			// Every failure reaches the caller wrapped in TransporterServiceIntegrationException.
			// This includes FeatureNotSupportedException for an unknown OS and rethrown deployment
			// errors.
			throw new TransporterServiceIntegrationException(t);
		}
	}

	@Override
	public PrepareForDiscoveryResponse prepareForDiscovery(PrepareForDiscoveryRequest request)
			throws TransporterServiceIntegrationException {
		return new PrepareForDiscoveryResponse();
	}

	@Override
	public void handleSucceededDiscovery(TransporterHost transporterHost)
			throws TransporterServiceIntegrationException {
	}

	@Override
	public void cleanupFailedDiscovery(CleanupFailedDiscoveryRequest request)
			throws TransporterServiceIntegrationException {
	}

	@Override
	public void handleDiscoveryItemUpdatedEvent(DiscoveryItemUpdatedEvent event) {
	}

	@Override
	public List<TransporterHost> getPoweredOnTransporters() throws TransporterServiceIntegrationException {
		return Collections.emptyList();
	}

	@Override
	public void powerOn(TransporterHost th) throws TransporterServiceIntegrationException {
		throw new FeatureNotSupportedException("Generic transporter cannot be powered on");
	}

	@Override
	public void powerOff(TransporterHost th) throws TransporterServiceIntegrationException {
		throw new FeatureNotSupportedException("Generic transporter cannot be powered off");
	}

	/**
	 * Returns null rather than a check response, so callers get no verdict from this integration.
	 */
	@Override
	public OperationCheckResponse canContinueRemoval(CanRemoveTransporterRequest request)
			throws TransporterServiceIntegrationException {
		return null;
	}

	@Override
	public void scheduleDestroy(TransporterHost th) throws TransporterServiceIntegrationException {
		throw new FeatureNotSupportedException("Generic transporter cannot be destroyed");
	}

	@Override
	public void refreshTransporterInfo(TransporterHost th) throws TransporterServiceIntegrationException {
	}

	@Override
	public DetectOrInjectKeyResponse detectOrInjectKey(TransporterHost th, TransporterHost proxyTransporterHost)
			throws TransporterServiceIntegrationException {
		throw new FeatureNotSupportedException();
	}

	@Override
	public DetectOrInjectKeyResponse injectKey(TransporterHost th, TransporterHost proxyTransporterHost)
			throws TransporterServiceIntegrationException {
		// Key injection returns null without doing anything, while detectOrInjectKey refuses
		// outright.
		return null;
	}

	@Override
	public DetectTransporterKeyOnHostResponse detectTransporterKeyOnHost(DetectTransporterKeyOnHostRequest request)
			throws TransporterServiceIntegrationException {
		throw new FeatureNotSupportedException();
	}

	@Override
	public boolean isTerminated(TransporterHost th) throws TransporterServiceIntegrationException {
		// Generic hosts are never reported as terminated.
		return false;
	}
}
