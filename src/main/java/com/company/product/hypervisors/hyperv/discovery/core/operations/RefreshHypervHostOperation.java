/*
 * Refreshes one Hyper-V host in three steps. A read-only closure reattaches the host and its
 * cluster, takes the start time and opens a HypervService, then packs them into a RefreshContext.
 * Next, the host system is read through that service. On success, HostService.discover runs with
 * the context. On failure, the host only gets a new condition and updated time through markAs, in
 * a separate write. Exceptions leave as HypervDiscoveryServiceException, except a failed lookup,
 * which is only reported.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshHypervHostRequest;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.HostDiscoveryRequest;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostService;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Hierarchical.CONDITION;
import com.company.product.utils.DatetimeUtils;

import com.company.product.services.i18n.Lang;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.services.HypervService;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Refreshes a single host. It checks that the node answers, then either discovers its content or
 * stores the resolved condition.
 */
@Component("HypervRefreshHostOperation")
public class RefreshHypervHostOperation extends AbstractHypervDiscoveryOperation {

	@Autowired
	private HostService hostService;
	
	/**
	 * Refreshes single hyperv host.
	 * 
	 * @param request of type {@link RefreshHypervHostRequest}.
	 * @throws HypervDiscoveryServiceException if the refresh fails
	 */
	public void run(final RefreshHypervHostRequest request) throws HypervDiscoveryServiceException {
		// Assigned by the closure. If the closure throws, the outer catch wraps the failure and
		// nothing else runs, so context is non-null for every later step.
		RefreshContext context = null;

		try {
			// create the refresh context in a read-only transaction
			context = (RefreshContext) gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {

					final HypervHost hypervHost = gr.reattach(request.getHypervHost());
					final HypervCluster hypervCluster = gr.reattach(hypervHost.getCluster());
					final HypervDiscoveryItem discoveryItem = hypervHost.getDiscoveryItem();
					// The start time is fixed here, before the host system is read, and travels to
					// discovery inside the context. The context's third constructor argument is
					// passed as null.
					final DateTime startTime = DatetimeUtils.getCurrentDatetime();

					final HypervService hypervService = HypervUtils.createHypervService(gr, hypervHost);
					
					RefreshContext context = new RefreshContext(discoveryItem, hypervCluster, null, hypervService, startTime);
					return (T) context;
				}
			});
			
			// reattach host
			HypervHost hypervHost = gr.reattach(request.getHypervHost());
			

			// check the physical host
			Msvm_ComputerSystem physicalHost = null;
			
			// Ends as NORMAL only when the host system is read and is non-null.
			CONDITION condition;
			// Any failure of the node lookup is reported and mapped to a condition. Only a
			// successful lookup leads to discovery.
			try {
				physicalHost = context.getHypervService().getHypervHostService().getHost();
				if (physicalHost == null) {
					// A null host system becomes an exception so it follows the same path as a
					// failed connection. Its message comes from Lang.
					throw new HypervDiscoveryServiceException(Lang.get("hyperv.services.discovery.no.host1"));
				}
				condition = CONDITION.NORMAL;
			} catch (Throwable t) {
				alerter.error(t);
				// Example: if the lookup throws and resolveCondition gives NOT_FOUND, the host is
				// marked NOT_FOUND with a fresh updated time, and run returns normally.
				condition = HypervUtils.resolveCondition(t);
			}
			
			if (condition == CONDITION.NORMAL) {
				// discover host content
				try {
					// Discovery gets the computer system read above together with the context's
					// service and start time.
					HostDiscoveryRequest hostDiscoveryRequest = new HostDiscoveryRequest().setComputerSystem(physicalHost).setRefreshContext(context);
					hostService.discover(hostDiscoveryRequest);
					
				} catch (Throwable t) {
					// A failed discovery always marks the host INACCESSIBLE, whatever the cause,
					// and then rethrows.
					markAs(request.getHypervHost(), CONDITION.INACCESSIBLE);
	
					// markAs runs before this throw. If markAs itself throws, that exception
					// leaves instead of the discovery failure and is wrapped by the outer catch.
					throw new HypervDiscoveryServiceException(t);
				}
				
			} else {
				// The node lookup failed. The host gets the resolved condition and a new updated
				// time, and no exception reaches the caller.
				markAs(hypervHost, condition);
			}
			
		} catch (HypervDiscoveryServiceException t) {
			// Rethrown as is, so it is not wrapped twice.
			throw t;
		} catch (Throwable t) {
			// Wraps anything else, such as a failure in the context closure or in markAs on the
			// failed-lookup branch.
			throw new HypervDiscoveryServiceException(t);
		}
	}

	/**
	 * Runs in its own write transaction. Setting updated to now makes MarkInventoryItemsOperation
	 * treat the host as refreshed for any scan timestamp up to now, so an INACCESSIBLE host is
	 * then skipped there.
	 */
	private void markAs(HypervHost hypervHost, CONDITION condition) throws Exception {
		gr.write(() -> {
			HypervHost hypervHostLocal = gr.reattach(hypervHost);
			// No save call is made; the change is made on the instance reattached inside gr.write.
			// Only updated and condition are set.
			hypervHostLocal.setUpdated(DatetimeUtils.getCurrentDatetime()).setCondition(condition);
		});
	}

}
