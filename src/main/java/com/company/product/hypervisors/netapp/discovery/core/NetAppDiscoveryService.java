/*
 * Fronts the NetApp discovery-item operations for the rest of the product by delegating create,
 * update, rollback, refresh and remove calls to injected operation beans. Create, update, refresh,
 * refreshAll and rollback catch any Throwable and rethrow it wrapped in
 * NetAppDiscoveryServiceException; canRemove, remove and the orphan refresh let exceptions pass
 * through unchanged. A refresh runs inline or, when the request is async, is queued as a task
 * under a system account, and the task reports its outcome through the request's success or
 * failure callbacks. It also answers configuration-info queries by counting stored discovery items
 * whose creation is no longer pending.
 */
package com.company.product.hypervisors.netapp.discovery.core;

import com.company.product.hypervisors.netapp.discovery.core.call.CreateNetAppDiscoveryItemRequest;
import com.company.product.hypervisors.netapp.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.netapp.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.netapp.discovery.core.call.UpdateNetAppDiscoveryItemRequest;
import com.company.product.hypervisors.netapp.discovery.core.exception.NetAppDiscoveryServiceException;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.hypervisors.netapp.discovery.core.operations.ManageDiscoveryItemOperation;
import com.company.product.hypervisors.netapp.discovery.core.operations.RefreshAllDiscoveryItemsOperation;
import com.company.product.hypervisors.netapp.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.netapp.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.util.configuration.integration.ConfigurationInfoIntegration;
import com.company.product.services.util.task.TaskExecutorService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Proxied by target class, so callers that are injected with this bean receive a subclass proxy
 * and can use the concrete type.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class NetAppDiscoveryService implements ConfigurationInfoIntegration {

	@Autowired
	private ManageDiscoveryItemOperation manageDiscoveryItemOperation;

	@Autowired
	private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;

	@Autowired
	private RefreshAllDiscoveryItemsOperation refreshAllDiscoveryItemsOperation;

	@Autowired
	private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

	@Autowired
	private TaskExecutorService taskExecutorService;

	@Autowired
	private GenericResolver gr;

	/**
	 * Any failure from the operation, whether checked, unchecked or an Error, reaches the caller
	 * wrapped in NetAppDiscoveryServiceException.
	 */
	public NetAppDiscoveryItem create(CreateNetAppDiscoveryItemRequest request) throws NetAppDiscoveryServiceException {
		try {
			return manageDiscoveryItemOperation.create(request);
		} catch (Throwable t) {
			throw new NetAppDiscoveryServiceException(t);
		}
	}

	public NetAppDiscoveryItem update(UpdateNetAppDiscoveryItemRequest request) throws NetAppDiscoveryServiceException {
		try {
			return manageDiscoveryItemOperation.update(request);
		} catch (Throwable t) {
			throw new NetAppDiscoveryServiceException(t);
		}
	}
	
	public void refresh(RefreshDiscoveryItemRequest request) throws NetAppDiscoveryServiceException {
		try {
			// On the async path the call returns as soon as the task is queued. Errors raised
			// inside the task never reach this caller and go only to request.failure, so the outer
			// catch covers only failures while queueing.
			if(request.isAsync()) {
				taskExecutorService.queue(Lang.get("netapp.services.inventory.task.discovery"), BasicAccountInfo.createSystem(), (s) -> {
					try {
						refreshDiscoveryItemOperation.run(request);
						// Success is reported only after run returns normally; any Throwable skips
						// it and goes to failure instead.
						request.success();
					} catch (Throwable t) {
						request.failure(t);
					}
				});
			} else {
				// On the synchronous path an exception from run is wrapped by the outer catch, and
				// neither success nor failure is called on the request.
				refreshDiscoveryItemOperation.run(request);
			}
		} catch (Throwable t) {
			throw new NetAppDiscoveryServiceException(t);
		}
	}

	/**
	 * Uses the same async-or-inline pattern as refresh, under a different task label.
	 */
	public void refreshAll(RefreshAllDiscoveryItemsRequest request) throws NetAppDiscoveryServiceException {
		try {
			if(request.isAsync()) {
				taskExecutorService.queue(Lang.get("netapp.services.inventory.task.discovery.all"), BasicAccountInfo.createSystem(), (s) -> {
					try {
						refreshAllDiscoveryItemsOperation.run(request);
						request.success();
					} catch (Throwable t) {
						request.failure(t);
					}
				});
			} else {
				refreshAllDiscoveryItemsOperation.run(request);
			}
		} catch (Throwable t) {
			throw new NetAppDiscoveryServiceException(t);
		}
	}

	public void rollback(NetAppDiscoveryItem di) throws NetAppDiscoveryServiceException {
		try {
			manageDiscoveryItemOperation.rollback(di);
		} catch (Throwable t) {
			throw new NetAppDiscoveryServiceException(t);
		}
	}

	/**
	 * No wrapping here, so the operation's HypervisorDiscoveryServiceException or any unchecked
	 * exception reaches the caller as thrown.
	 */
	public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
		return removeDiscoveryItemOperation.canRun(discoveryItem);
	}

	public void remove(NetAppDiscoveryItem di) throws HypervisorDiscoveryServiceException {
		removeDiscoveryItemOperation.run(di);
	}

	/**
	 * Not wrapped: the operation's checked exception type matches this method's signature.
	 */
	public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws NetAppDiscoveryServiceException {
		refreshAllDiscoveryItemsOperation.refreshOrphanedDiscoveryItems(reason);
	}

	@Override
	@Transactional(readOnly = true)
	public boolean isConfigured() {
		// True once at least one item has finished creation; for example, two items with one still
		// pending gives a count of 1 and so true.
		return getDiscoveryItemCount() > 0L;
	}

	@Override
	public long getBackupCount() {
		return 0L;
	}

	@Override
	public long getDiscoveryItemCount() {
		long count = 0L;
		// Loads every NetAppDiscoveryItem and filters in memory, so the cost grows with the number
		// of stored items. Items whose create is pending are skipped; for example, three items
		// with one pending gives 2.
		List<NetAppDiscoveryItem> allDi = gr.getAll(NetAppDiscoveryItem.class);
		for (NetAppDiscoveryItem di : allDi) {
			if (!di.getStateInfo().getChangeStatus().createIsPending()) {
				count++;
			}
		}
		return count;
	}

	@Override
	public long getReplicaCount() {
		return 0L;
	}
}
