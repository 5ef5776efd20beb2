/*
 * Keeps persisted ProxmoxStorage records in step with the storage entries that Proxmox reports,
 * using GenericResolver for every read and write. discover takes one reported storage together
 * with its RefreshContext. It skips system storage types, detaches the current host from a storage
 * that is disabled, and otherwise creates or updates a record with its hosts, capacity, free space
 * and condition. The lookup scope depends on the cluster: shared storage is matched per cluster,
 * non-shared storage per host. refresh asks each host attached to a record for its current view
 * and runs discover for each one, and removeByHosts detaches hosts, deleting records left with
 * none. Each public method wraps any failure in ProxmoxDiscoveryServiceException.
 */
package com.company.product.hypervisors.proxmox.discovery.core.services;

import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxStorage;
import com.company.product.hypervisors.proxmox.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.proxmox.discovery.core.services.call.StorageDiscoveryRequest;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.libs.proxmox.model.GetStorageRequest;
import com.company.product.libs.proxmox.model.Storage;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("ProxmoxStorageService")
public class StorageService {

	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;

	@Autowired
	private GenericResolver gr;

	/**
	 * Matches records that list this host and carry this uuid, used when there is no cluster; the
	 * result can be empty or hold several records.
	 */
	public List<ProxmoxStorage> getByUuid(ProxmoxHost host, String uuid) throws ProxmoxDiscoveryServiceException {
		try {
			return gr.getMultipleByAttribute(ProxmoxStorage.class, null, "hosts.id", host.getId(), "uuid", uuid);
		} catch (Throwable e) {
			throw new ProxmoxDiscoveryServiceException(e);
		}
	}

	/**
	 * Cluster-wide match with no host filter, used for shared storage so every host's report lands
	 * on one record.
	 */
	public List<ProxmoxStorage> getByUuid(ProxmoxCluster cluster, String uuid) throws ProxmoxDiscoveryServiceException {
		try {
			return gr.getMultipleByAttribute(ProxmoxStorage.class, null, "cluster", cluster, "uuid", uuid);
		} catch (Throwable e) {
			throw new ProxmoxDiscoveryServiceException(e);
		}
	}

	/**
	 * Narrowest match, requiring both the cluster and this host, used for non-shared storage
	 * inside a cluster.
	 */
	public List<ProxmoxStorage> getByUuid(ProxmoxCluster cluster, ProxmoxHost host, String uuid) throws ProxmoxDiscoveryServiceException {
		try {
			return gr.getMultipleByAttribute(ProxmoxStorage.class, null, "cluster", cluster, "hosts.id", host.getId(), "uuid", uuid);
		} catch (Throwable e) {
			throw new ProxmoxDiscoveryServiceException(e);
		}
	}

	@Transactional(readOnly = true)
	public List<ProxmoxStorage> getByHost(ProxmoxHost host) throws ProxmoxDiscoveryServiceException {
		try {
			return gr.getMultipleByAttribute(ProxmoxStorage.class, null, "hosts.id", host.getId());
		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}

	/**
	 * Returns the saved record, or null when the storage is a system type or disabled; the whole
	 * method rolls back on any Throwable.
	 */
	@Transactional(readOnly = false, rollbackFor = {Throwable.class})
	public ProxmoxStorage discover(StorageDiscoveryRequest request) throws ProxmoxDiscoveryServiceException {
		try {
			Storage proxmoxStorage = request.getStorage();
			RefreshContext context = request.getRefreshContext();
			ProxmoxDiscoveryItem di = context.getDiscoveryItem();
			ProxmoxCluster cluster = context.getCluster();
			ProxmoxHost host = context.getHost();

			String name = proxmoxStorage.getStorage();
			boolean isStorageEnabled = proxmoxStorage.isEnabled();

			alerter.l7info(
				Options.prefixedBy(di),
				"proxmox.services.storage.start",
				name,
				proxmoxStorage.toString()
			);

			// System storage types return here before any lookup, so no record is created, changed
			// or detached for them.
			if (shouldIgnoreStorage(proxmoxStorage)) {
				alerter.l7info(
					Options.prefixedBy(di),
					"proxmox.services.storage.skip",
					name,
					proxmoxStorage.toString()
				);

				return null;
			}

			// the storage name serves as uuid
			String uuid = proxmoxStorage.getStorage();

			// shared storage is unique on the cluster, non-shared storage is unique per host
			List<ProxmoxStorage> storageList;
			// With storage "s1" in a cluster, a shared report matches any record of s1 in that
			// cluster, a non-shared report only one that already lists this host; with no cluster,
			// only the host filter applies.
			if (cluster != null) {
				storageList = proxmoxStorage.isShared() ? getByUuid(cluster, uuid) : getByUuid(cluster, host, uuid);
			} else {
				storageList = getByUuid(host, uuid);
			}

			// if storage is disabled:
			if (!isStorageEnabled) {
				alerter.l7info(
					Options.prefixedBy(di),
					"proxmox.services.storage.disabled",
					name,
					host.getUuid()
				);

				// The host is detached only when exactly one record matches and it lists other
				// hosts, so the last host is never removed and the record itself is kept.
				if (storageList.size() == 1) {
					// if there's still > 1 host holding this storage, we have to remove this host from storage
					this.gr.write(() -> {
						ProxmoxStorage storage_ = this.gr.reattach(storageList.get(0));

						if (storage_.getHosts().size() > 1 && storage_.getHosts().removeIf(h -> h.getId().equals(host.getId()))) {
							alerter.l7info(
								Options.prefixedBy(di),
								"proxmox.services.storage.disabled.remove.host",
								host.getUuid(),
								name
							);

							this.gr.save(storage_);
						}
					});
				}

				return null;
			}

			ProxmoxStorage storage;

			// No match creates a record owned by this host alone; cluster stays null outside a
			// cluster.
			if (storageList.isEmpty()) {
				storage = new ProxmoxStorage()
					.setUuid(uuid)
					.setCluster(cluster)
					.setHosts(CollectionUtils.arl(host))
					.setAdded(context.getTimestamp());
			} else if (storageList.size() == 1) {
				// Reattaching and initializing hosts inside the read closure lets the hosts
				// collection be edited after the closure returns.
				storage = this.gr.readAndReturn(new ExecuteAndReturnClosure() {

					@Override
					public <T> T execute() {
						ProxmoxStorage localStorage = gr.reattach(storageList.get(0));

						gr.initialize(localStorage.getHosts());

						return (T) localStorage;
					}
				});

				// Non-shared storage belongs to one host, so hosts [A, B] reported by A become
				// [A].
				if (!proxmoxStorage.isShared()) {
					storage.getHosts().removeIf(h -> !h.getId().equals(host.getId()));
				}

				// Shared storage first seen from A and now reported by B gains B, giving [A, B]
				// with no duplicate entry.
				if (storage.getHosts().stream().noneMatch(h -> h.getId().equals(host.getId()))) {
					storage.getHosts().add(host);
				}
			} else {
				// Two or more matches for one scope break the uniqueness rule above, so the run
				// for this storage fails.
				throw new ProxmoxDiscoveryServiceException(Lang.get("proxmox.services.storage.duplicate.uuid", uuid));
			}

			Hierarchical.CONDITION condition = proxmoxStorage.isActive() ? Hierarchical.CONDITION.NORMAL : Hierarchical.CONDITION.INACCESSIBLE;

			storage
				.setName(name)
				.setContent(proxmoxStorage.getContent())
				.setType(proxmoxStorage.getType())
				.setCapacity(this.parseStorageValue(proxmoxStorage.getTotal()))
				.setFreeSpace(this.parseStorageValue(proxmoxStorage.getAvail()))
				.setUpdated(context.getTimestamp())
				.setCondition(condition);

			// The save and the end log happen inside one write so the log follows a completed
			// save.
			this.gr.write(() -> {
				this.gr.save(storage);

				this.alerter.l7info(
					Options.prefixedBy(di),
					"proxmox.services.storage.end",
					name,
					storage.toString()
				);
			});

			return storage;
		} catch(Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}

	/**
	 * Long.parseLong throws on null, empty or non-numeric text, so "1024" gives 1024 and "abc"
	 * logs an error and yields Long.MAX_VALUE.
	 */
	private long parseStorageValue(String storageValue) {
		long value = Long.MAX_VALUE;

		try {
			value = Long.parseLong(storageValue);
		} catch(Throwable t) {
			this.alerter.error("proxmox.services.storage.failed", storageValue, t.getMessage());
		}

		return value;
	}

	private boolean shouldIgnoreStorage(Storage storage) {
		return ProxmoxUtils.isSystemStorage(storage.getType());
	}

	/**
	 * A record with hosts [1, 2] and hostIds [1] is saved with [2]; with hostIds [1, 2] it is
	 * removed entirely.
	 */
	public void removeByHosts(List<Long> hostIds) throws ProxmoxDiscoveryServiceException {
		try {
			this.gr.write(() -> {
				List<ProxmoxStorage> storages = this.gr.getMultipleByAttribute(ProxmoxStorage.class, null, "hosts.id", hostIds);

				for (ProxmoxStorage storage : storages) {
					storage.getHosts().removeIf(host -> hostIds.contains(host.getId()));

					if (storage.getHosts().isEmpty()) {
						this.gr.remove(storage);
					} else {
						this.gr.save(storage);
					}
				}
			});
		} catch(Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}

	public void removeByCluster(ProxmoxCluster cluster) throws ProxmoxDiscoveryServiceException {
		try {
			gr.removeByAttribute(ProxmoxStorage.class, null, "cluster", cluster);
		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}

	/**
	 * Each host gets its own ProxmoxService, closed after its iteration, and a RefreshContext
	 * stamped with the current time. The record is reattached again at the end so it reflects what
	 * the discover calls saved.
	 */
	@Transactional(readOnly = false, rollbackFor = {Throwable.class})
	public ProxmoxStorage refresh(ProxmoxStorage storage) throws ProxmoxDiscoveryServiceException {
		try {
			storage = this.gr.reattach(storage);

			for (ProxmoxHost host : storage.getHosts()) {
				try (ProxmoxService proxmoxService = ProxmoxUtils.createProxmoxService(this.gr, host)) {
					Storage proxmoxStorage = proxmoxService.getStorage(new GetStorageRequest(host.getApiHostId(), storage.getUuid())).getStorage();
					RefreshContext context = new RefreshContext(host.getDiscoveryItem(), host.getCluster(), host, proxmoxService, DateTime.now());
					StorageDiscoveryRequest request = new StorageDiscoveryRequest().setStorage(proxmoxStorage).setRefreshContext(context);
					this.discover(request);
				}
			}

			return this.gr.reattach(storage);
		} catch(Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}

	/**
	 * Deletes the storage on the hypervisor through the given service only; no stored record is
	 * touched here.
	 */
	public void destroyStorage(ProxmoxService service, String storageId) throws ProxmoxDiscoveryServiceException {
		try {
			service.deleteStorage(storageId);
		} catch(Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}
}
