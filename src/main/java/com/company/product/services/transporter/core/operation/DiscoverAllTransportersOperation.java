/*
 * Runs discovery over the transporter hosts chosen by the request, either those in intermediate
 * statuses or all hosts sorted by name, and splits them into two passes by their proxy flag. Each
 * host is reattached and skipped if it is gone or has pending changes; every other host gets its
 * own synchronous discovery request, which copies the batch request's error target, silence, lock,
 * initiator and key or certificate options and always asks to upgrade outdated transporters. A
 * failed discovery on one host goes to the alerter and the loop continues, while a failure while
 * selecting or splitting hosts is wrapped in TransporterServiceException.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.transporter.core.call.DiscoverAllTransporterRequest;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

import java.util.Collection;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Scan all transporters and retrieve current status,
 * proxy transporters first, then the others.
 */
@Component
public class DiscoverAllTransportersOperation {
	
	@Autowired
	private GenericResolver gr;
	@Autowired
	private DiscoverTransporterOperation discoverTransporterOperation;
	@Autowired
	protected TransporterHostService transporterHostService;
	@Autowired
	@Qualifier("AlerterTransporter")
	private Alerter alerter;
	
	public void run(DiscoverAllTransporterRequest request) throws TransporterServiceException {
		doDiscoverAll(request);
	}
	
	private void doDiscoverAll(DiscoverAllTransporterRequest request) throws TransporterServiceException {
		try {
			// The flag picks the source: a partial pass over hosts in intermediate statuses, or
			// every host from the resolver ordered by name.
			Collection<TransporterHost> instances = request.isDiscoverOnlyInIntermediateStatuses() ? transporterHostService.getInIntermediateStatuses() : gr.getAllSortedByName(TransporterHost.class);
			
			// Both lists are filtered from the same collection and keep its order, so within each
			// pass hosts are handled in source order.
			Collection<TransporterHost> proxyTransporters = instances.stream().filter(t -> t.getIsProxyTransporter().equals(true)).collect(Collectors.toList());
			Collection<TransporterHost> nonProxyTransporters = instances.stream().filter(t -> t.getIsProxyTransporter().equals(false)).collect(Collectors.toList());

			// Discovery runs synchronously, so the second call starts only after every proxy host
			// has returned.
			discoverTransporter(request, proxyTransporters);
			discoverTransporter(request, nonProxyTransporters);
		} catch (Throwable t) {
			throw new TransporterServiceException(t);
		}
	}

	private void discoverTransporter(DiscoverAllTransporterRequest request, Collection<TransporterHost> transporterHosts) {
		for (TransporterHost th : transporterHosts) {
			
			// The host was loaded by an earlier query and may have changed or been deleted since;
			// reattach gives the current instance or null, and the loop variable is replaced so
			// the checks and the request use it.
			th = gr.reattach(th);
			// skip hosts that are gone or have pending changes
			if (th == null || (th.getStateInfo() != null && th.getStateInfo().getChangeStatus() != null && th.getStateInfo().getChangeStatus().hasChanges())) {
				continue;
			}
			
			// MUST_UPGRADE_OUTDATED is set for every host, whatever the batch request says.
			DiscoverTransporterRequest discoveryRequest = new DiscoverTransporterRequest().setTransporterHost(th).setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED);
			// With async off, discover returns only when this host is done; this is what makes the
			// proxy-first order hold.
			discoveryRequest
				.setAsync(false)
				.setPreferredErrorTarget(request.getPreferredErrorTarget())
				.setSilent(request.isSilent())
				.setSkipOnLockFail(request.isSkipOnLockFail())
				.setInitiator(request.getInitiator());
			
			discoveryRequest.setUseKeyForTransporter(request.isUseKeyForTransporter())
							.setAcceptAllCertificateForTransporter(request.isAcceptAllCertificateForTransporter())
							.setInjectKeyIfNotExist(request.isInjectKeyIfNotExist());
			
			// Catching per host keeps one failing transporter from aborting the rest of the pass;
			// the error only reaches the alerter.
			try {
				discoverTransporterOperation.discover(discoveryRequest);
			} catch (Throwable t) {
				alerter.error(t);
			}
		}
	}

}
