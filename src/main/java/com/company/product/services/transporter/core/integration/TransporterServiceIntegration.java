/*
 * Declares what the transporter service calls on a platform-specific integration. This covers
 * deploying and upgrading a transporter, deciding whether discovery or upgrade may start, and
 * hooking into the discovery lifecycle. It also covers powering hosts on and off, checking and
 * scheduling removal, refreshing info, and detecting or injecting keys. Every method except
 * handleDiscoveryItemUpdatedEvent and getVmAgentOnHost declares
 * TransporterServiceIntegrationException. Only getVmAgentOnHost has a default body.
 */
package com.company.product.services.transporter.core.integration;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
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
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;

public interface TransporterServiceIntegration {
	/**
	 * The generic implementation throws FeatureNotSupportedException here instead of deploying.
	 */
	public DeployTransporterResponse deploy(TransporterHost transporterHost, ProgressListener progressListener,
			TransporterHost proxyTransporterHost) throws TransporterServiceIntegrationException;

	/**
	 * In the generic implementation, the request's upgradeMode decides whether a deployment
	 * failure is rethrown or only reported.
	 */
	public UpgradeTransporterResponse upgrade(UpgradeTransporterRequest request)
			throws TransporterServiceIntegrationException;

	/**
	 * Implementations may return an empty list when they have no candidates, as the generic one
	 * always does.
	 */
	public List<TransporterHost> getOutdatedTransportersCandidates() throws TransporterServiceIntegrationException;

	/**
	 * Both gates take a discovery request. The generic implementation allows discovery
	 * unconditionally and gates upgrade on the host's version.
	 */
	public boolean canStartDiscovery(DiscoverTransporterRequest request) throws TransporterServiceIntegrationException;

	public boolean canStartUpgrade(DiscoverTransporterRequest request) throws TransporterServiceIntegrationException;

	/**
	 * The request and cleanup types are written fully qualified, but they are the same classes
	 * imported above.
	 */
	public PrepareForDiscoveryResponse prepareForDiscovery(
			com.company.product.services.transporter.core.integration.call.PrepareForDiscoveryRequest request)
			throws TransporterServiceIntegrationException;

	public void handleSucceededDiscovery(TransporterHost transporterHost)
			throws TransporterServiceIntegrationException;

	public void cleanupFailedDiscovery(
			com.company.product.services.transporter.core.integration.call.CleanupFailedDiscoveryRequest request)
					throws TransporterServiceIntegrationException;

	/**
	 * This method and getVmAgentOnHost are the only ones that declare no checked exception.
	 */
	public void handleDiscoveryItemUpdatedEvent(DiscoveryItemUpdatedEvent event);

	public List<TransporterHost> getPoweredOnTransporters() throws TransporterServiceIntegrationException;

	public void powerOn(TransporterHost th) throws TransporterServiceIntegrationException;

	public void powerOff(TransporterHost th) throws TransporterServiceIntegrationException;

	/**
	 * May return null, as the generic implementation does.
	 */
	public OperationCheckResponse canContinueRemoval(CanRemoveTransporterRequest request)
			throws TransporterServiceIntegrationException;

	public void scheduleDestroy(TransporterHost th) throws TransporterServiceIntegrationException;

	public void refreshTransporterInfo(TransporterHost th) throws TransporterServiceIntegrationException;

	public DetectOrInjectKeyResponse detectOrInjectKey(TransporterHost th, TransporterHost proxyTransporterHost)
			throws TransporterServiceIntegrationException;

	public DetectOrInjectKeyResponse injectKey(TransporterHost th, TransporterHost proxyTransporterHost)
			throws TransporterServiceIntegrationException;

	public DetectTransporterKeyOnHostResponse detectTransporterKeyOnHost(DetectTransporterKeyOnHostRequest request)
			throws TransporterServiceIntegrationException;

	public boolean isTerminated(TransporterHost th) throws TransporterServiceIntegrationException;

	/**
	 * Returns null unless an implementation overrides it; the generic one does not.
	 */
	public default TransporterHost getVmAgentOnHost(String hostname) throws TransporterServiceIntegrationException {
		return null;
	};
}
