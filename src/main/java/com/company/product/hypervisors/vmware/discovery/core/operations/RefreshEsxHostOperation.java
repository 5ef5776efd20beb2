/*
 * Refreshes one stored ESXi host in three steps. First, a read reattaches the host and builds an
 * UpdateDiscoveryContext. Next, the host is looked up in vSphere by managed object id through a
 * service instance opened for its discovery item. Last, either esxHostService.store runs or a
 * write stores a condition. Failures come out as VmwareDiscoveryServiceException, wrapped once.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.shared.vmware.util.CloseableServiceInstance;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshEsxHostRequest;
import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.context.UpdateDiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Hierarchical.CONDITION;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.mo.HostSystem;

import java.util.HashMap;
import java.util.HashSet;

import org.springframework.stereotype.Component;

/**
 * Refreshes a single ESXi host. It checks that the host answers, then either stores what it
 * reports or stores the resolved condition.
 */
@Component("VmwareRefreshEsxHostOperation")
public class RefreshEsxHostOperation extends AbstractVmwareDiscoveryOperation {

	public void run(final RefreshEsxHostRequest request) throws VmwareDiscoveryServiceException {
		try {
			// A one-element array lets the anonymous closure hand the reattached host out, since
			// it cannot assign a local variable.
			final EsxHost[] host = new EsxHost[1];
			final DiscoveryContext context = gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					EsxHost esxHost = gr.reattach(request.getEsxHost());
					host[0] = esxHost;
					VmwareDiscoveryItem di = esxHost.getDiscoveryItem();
					// Cluster and folder are initialized inside the read because store uses them
					// after the read has ended.
					gr.initialize(esxHost.getCluster());
					gr.initialize(esxHost.getFolder());
					// The context starts with empty maps and a set, and takes the current time as
					// its timestamp.
					return (T) new UpdateDiscoveryContext(esxHost.getDatacenter(), esxHost.getVirtualCenter(), di, new HashMap<>(),
							new HashMap<>(), new HashMap<>(), new HashSet<>(), new HashMap<>(), new HashMap<>(), new HashMap<>(),
							new HashMap<>(), new HashMap<>(), new HashMap<>(), isSkipTagDiscovery(di), DatetimeUtils.getCurrentDatetime());
				}
			});
			EsxHost esxHost = host[0];

			// try-with-resources closes the service instance on every path, including the rethrow
			// below.
			try (CloseableServiceInstance si = VmwareUtils.createServiceInstance(gr, esxHost.getDiscoveryItem())) {
				HostSystem hostSystem = VmwareUtils.createHostSystem(esxHost.getMorId(), si);
				CONDITION condition = VmwareUtils.resolveCondition(hostSystem);
				// Only a NORMAL host is stored; any other resolved condition is written as it is.
				if (condition == CONDITION.NORMAL) {
					try {
						esxHostService.store(context, esxHost.getCluster(), esxHost.getFolder(), hostSystem);
					} catch (Throwable t) {
						// A failed discovery always marks the host INACCESSIBLE, whatever the
						// cause, and then rethrows.
						markAs(esxHost, CONDITION.INACCESSIBLE);
						throw new VmwareDiscoveryServiceException(t);
					}
				} else {
					markAs(esxHost, condition);
				}
			}
		} catch (VmwareDiscoveryServiceException t) {
			// Already-wrapped exceptions pass through unchanged so they are not wrapped a second
			// time.
			throw t;
		} catch (Throwable t) {
			throw new VmwareDiscoveryServiceException(t);
		}
	}

	private void markAs(EsxHost esxHost, CONDITION condition) throws Exception {
		gr.write(() -> {
			EsxHost local = gr.reattach(esxHost);
			// Setting updated along with the condition makes the host count as refreshed for any
			// mark pass whose timestamp is not later than now.
			local.setUpdated(DatetimeUtils.getCurrentDatetime());
			local.setCondition(condition);
		});
	}
}
