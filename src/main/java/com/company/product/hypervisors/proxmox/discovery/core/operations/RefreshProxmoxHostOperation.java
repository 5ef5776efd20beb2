/*
 * Refreshes a single host. It first builds a RefreshContext holding the host's cluster, discovery
 * item, a start time and a new ProxmoxService. It then asks that service for the node. When the
 * node is reachable, host discovery runs with the context. Otherwise the resolved condition is
 * written to the host. The ProxmoxService is closed in finally in every outcome once the context
 * exists.
 */
package com.company.product.hypervisors.proxmox.discovery.core.operations;

import com.company.product.hypervisors.proxmox.discovery.core.call.RefreshProxmoxHostRequest;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.proxmox.discovery.core.services.call.HostDiscoveryRequest;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostService;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.libs.proxmox.model.GetNodeRequest;
import com.company.product.libs.proxmox.model.Node;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Hierarchical.CONDITION;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("ProxmoxRefreshHostOperation")
public class RefreshProxmoxHostOperation extends AbstractProxmoxDiscoveryOperation {

	@Autowired
	private HostService hostService;
	
	/**
	 * Refreshes single proxmox host.
	 * 
	 * @param request of type {@link RefreshProxmoxHostRequest}.
	 * @throws ProxmoxDiscoveryServiceException if the refresh fails
	 */
	public void run(final RefreshProxmoxHostRequest request) throws ProxmoxDiscoveryServiceException {
		RefreshContext context = null;

		try {
			// create the refresh context in a read-only transaction
			context = (RefreshContext) gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {

					final ProxmoxHost proxmoxHost = gr.reattach(request.getProxmoxHost());
					final ProxmoxCluster proxmoxCluster = gr.reattach(proxmoxHost.getCluster());
					final ProxmoxDiscoveryItem discoveryItem = proxmoxHost.getDiscoveryItem();
					final DateTime startTime = DatetimeUtils.getCurrentDatetime();

					final ProxmoxService proxmoxService = ProxmoxUtils.createProxmoxService(gr, proxmoxHost);
					
					RefreshContext context = new RefreshContext(discoveryItem, proxmoxCluster, null, proxmoxService, startTime);
					return (T) context;
				}
			});
			
			// reattach host
			ProxmoxHost proxmoxHost = gr.reattach(request.getProxmoxHost());
			

			// check the physical host
			Node physicalHost = null;
			
			CONDITION condition;
			try {
				// A successful getNode yields NORMAL. Any failure is logged and mapped to a
				// condition by ProxmoxUtils.resolveCondition.
				physicalHost = context.getProxmoxService().getNode(new GetNodeRequest(proxmoxHost.getApiHostId())).getNode();
				condition = CONDITION.NORMAL;
			} catch (Throwable t) {
				alerter.error(t);
				condition = ProxmoxUtils.resolveCondition(t);
			}
			
			if (condition == CONDITION.NORMAL) {
				// discover host content
				try {
					HostDiscoveryRequest hostDiscoveryRequest = new HostDiscoveryRequest().setNode(physicalHost).setRefreshContext(context);
					hostService.discover(hostDiscoveryRequest);
					
				} catch (Throwable t) {
					// A discovery failure always marks the host INACCESSIBLE, using the host
					// passed in the request, before rethrowing.
					markAs(request.getProxmoxHost(), CONDITION.INACCESSIBLE);
	
					throw new ProxmoxDiscoveryServiceException(t);
				}
				
			} else {
				markAs(proxmoxHost, condition);
			}
			
		} catch (ProxmoxDiscoveryServiceException t) {
			// The exception thrown by the discovery step passes through as is, rather than being
			// wrapped a second time below.
			throw t;
		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		} finally {
			// Close errors are only logged, so they never replace an exception already being
			// thrown.
			if (context != null && context.getProxmoxService() != null) {
				try {
					context.getProxmoxService().close();
				} catch (Exception e) {
					alerter.error(e);
				}
			}
		}
	}

	/**
	 * Runs in its own write through gr.write, on the entity reattached there. Setting updated to
	 * the current time means a MarkInventoryItemsOperation run with an earlier timestamp treats
	 * the host as refreshed and, if it is INACCESSIBLE, skips its children.
	 */
	private void markAs(ProxmoxHost proxmoxHost, CONDITION condition) throws Exception {
		gr.write(() -> {
			ProxmoxHost proxmoxHostLocal = gr.reattach(proxmoxHost);
			proxmoxHostLocal.setUpdated(DatetimeUtils.getCurrentDatetime()).setCondition(condition);
		});
	}

}
