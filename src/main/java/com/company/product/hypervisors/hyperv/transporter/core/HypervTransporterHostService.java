/*
 * Looks up and maintains the transporter hosts tied to hyperv discovery items, hosts and virtual
 * machines. Most lookups run in read-only transactions, reattach detached entities through the
 * shared GenericResolver before walking lazy relations, and wrap any Throwable in a service
 * exception. Transporters are found in three ways: by scanning every transporter whose hyperv
 * deployment info is set, through a DAO that maps a host id to a transporter id, and through the
 * inventory's virtual machine nodes. removeHypervHostsFromDeploymentInfo is the only method that
 * saves anything, and it switches a transporter to the generic type once nothing references it.
 */
package com.company.product.hypervisors.hyperv.transporter.core;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.hyperv.inventory.model.VirtualMachineNodeDto;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.transporter.core.model.HypervDeploymentInfo;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.TransporterHostServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class HypervTransporterHostService {

	@Autowired
	private GenericResolver gr;

	@Autowired
	private TransporterHostService transporterHostService;

	@Autowired
	private HypervTransporterHostDao hypervTransporterHostDao;

	@Autowired
	private InventoryNodeService inventoryNodeService;

	@Autowired
	private TransporterService transporterService;

	/**
	 * Returns each hyperv transporter whose deployment info lists at least one host that shares
	 * the given discovery item. Transporters without deployment info or without a host list are
	 * skipped, and a transporter is added at most once because the inner loop breaks on its first
	 * match.
	 */
	@Transactional(readOnly = true)
	public List<TransporterHost> getTransportersByDi(final HypervDiscoveryItem di) throws HypervTransporterHostServiceException {
		try {
			// The comparison below uses this reattached instance rather than the caller's object.
			final HypervDiscoveryItem kadrDi = gr.reattach(di);

			List<TransporterHost> result = new ArrayList<TransporterHost>();
			List<TransporterHost> allHypervTransporters = getHypervTransporters();
			for (TransporterHost th : allHypervTransporters) {
				HypervDeploymentInfo deploymentInfo = th.getHypervDeploymentInfo();

				if (deploymentInfo == null) {
					continue;
				}
				if (deploymentInfo.getHypervHosts() == null) {
					continue;
				}
				for (HypervHost hypervHost : deploymentInfo.getHypervHosts()) {
					if (kadrDi.sharesSameDiscoveryItem(hypervHost.getDiscoveryItem())) {
						result.add(th);
						break;
					}
				}
			}
			return result;
		} catch (Throwable t) {
			throw new HypervTransporterHostServiceException(t);
		}
	}

	/**
	 * Collects the transporters registered for the discovery item's virtual machines rather than
	 * for its hosts. A VM whose vid has no transporter is skipped, and a null item or one without
	 * an id returns an empty list without querying the inventory.
	 */
	@Transactional(readOnly = true)
	public List<TransporterHost> getVmAgentsByDi(HypervDiscoveryItem di) throws HypervTransporterHostServiceException {
		List<TransporterHost> result = new ArrayList<>();
		if (di == null || di.getId() == null) {
			return result;
		}
		String nodeType = ApiConstants.HYPERV_TYPE.HYPERV_DISCOVERY_ITEM.toString();
		Long id = di.getId();
		try {
			List<InventoryNode> lst = inventoryNodeService.listVirtualMachine(nodeType, id);
			for (InventoryNode inventoryNode : lst) {
				// The cast expects listVirtualMachine to return VirtualMachineNodeDto nodes; any
				// other node type raises ClassCastException, which is wrapped below.
				String vid = ((VirtualMachineNodeDto)inventoryNode).getVid();
				TransporterHost th = transporterService.getByVmVid(vid);
				if (th != null) {
					result.add(th);
				}
			}
			return result;
		} catch (Throwable t) {
			throw new HypervTransporterHostServiceException(t);
		}
	}

	/**
	 * Resolves the host-to-transporter mapping through the DAO, then loads the entity; returns
	 * null when no transporter is mapped to the host.
	 */
	@Transactional(readOnly = true)
	public TransporterHost getTransporterOnHypervHost(HypervHost host) throws HypervTransporterHostServiceException {
		try {
			Long id = hypervTransporterHostDao.getTransporterIdByHostId(host.getId());
			return (id == null) ? null : gr.get(TransporterHost.class, id);
		} catch (Throwable t) {
			throw new HypervTransporterHostServiceException(t);
		}
	}

	/**
	 * Same DAO lookup as getTransporterOnHypervHost, but returns only the id and skips loading the
	 * entity.
	 */
	@Transactional(readOnly = true)
	public Long getTransporterIdOnHypervHost(HypervHost host) throws HypervTransporterHostServiceException {
		try {
			return hypervTransporterHostDao.getTransporterIdByHostId(host.getId());
		} catch (Throwable t) {
			throw new HypervTransporterHostServiceException(t);
		}
	}

	/**
	 * Detaches the given hosts from the transporter's hyperv deployment info, matching them by id,
	 * and then recomputes whether the transporter is still referenced.
	 */
	@Transactional
	public void removeHypervHostsFromDeploymentInfo(TransporterHost th, List<HypervHost> hosts) throws TransporterHostServiceException {
		try {
			th = gr.reattach(th);

			HypervDeploymentInfo deploymentInfo = th.getHypervDeploymentInfo();
			// A transporter without hyperv deployment info throws NullPointerException here, and
			// it surfaces as TransporterHostServiceException.
			deploymentInfo.removeHypervHosts(hosts);
			gr.save(deploymentInfo);

			boolean hasHost = !deploymentInfo.getHypervHosts().isEmpty();
			boolean hasPhysical = th.getPhysicalDeploymentInfo() != null;
			boolean hasOracleRman = th.getOracleRmanDeploymentInfo() != null;
			// Modification stays blocked while any hyperv host, physical deployment info or
			// OracleRman deployment info remains. For example, removing the last host of a
			// transporter that still has physical info leaves preventModification true but clears
			// the hyperv info.
			boolean hasReferencedItems = hasHost || hasPhysical || hasOracleRman;

			th.setPreventModification(hasReferencedItems);
			// The emptied deployment info is unlinked instead of being kept with no hosts, so
			// getHypervTransporters, which filters on a non-null hypervDeploymentInfo, stops
			// returning this transporter.
			if (!hasHost) {
				th.setHypervDeploymentInfo(null);
			}
			gr.save(th);

			// The type changes only after the save, and only for a transporter left with no
			// deployment info of any kind.
			if (!hasReferencedItems) {
				transporterHostService.changeType(th, TransporterHost.TYPE.GENERIC);
			}
		} catch (Throwable t) {
			throw new TransporterHostServiceException(t);
		}
	}

	/**
	 * Lists every transporter whose hypervDeploymentInfo is not null. It has no transactional
	 * annotation of its own, so when getTransportersByDi calls it, it runs inside that method's
	 * read-only transaction.
	 */
	public List<TransporterHost> getHypervTransporters() throws TransporterHostServiceException {
		try {
			try {
				Filter filter = Filter.create(FilterCriterion.create("hypervDeploymentInfo", FilterCriterion.TYPE.NOT_NULL));
				return gr.getList(TransporterHost.class, filter).getList();
			} catch (Throwable t) {
				throw new TransporterHostServiceException(t);
			}
		} catch (Throwable t) {
			throw new TransporterHostServiceException(t);
		}
	}

	/**
	 * Forces the lazy host collection to load before returning it, so callers can read it after
	 * the transaction ends. A transporter without hyperv deployment info throws
	 * NullPointerException, which is wrapped.
	 */
	@Transactional(readOnly = true)
	public List<HypervHost> getHypervHosts(TransporterHost th) throws TransporterHostServiceException {
		try {
			th = gr.reattach(th);
			gr.initialize(th.getHypervDeploymentInfo().getHypervHosts());
			return th.getHypervDeploymentInfo().getHypervHosts();
		} catch (Throwable t) {
			throw new TransporterHostServiceException(t);
		}
	}

	/**
	 * Works inside gr.readAndReturn rather than a declared transaction and returns the discovery
	 * item of the first listed host, or null when there is no hyperv deployment info. Exceptions
	 * propagate unwrapped, and an empty host list makes get(0) throw IndexOutOfBoundsException.
	 */
	public HypervDiscoveryItem getFirstDiscoveryItem(final TransporterHost th) throws Exception {
		return gr.readAndReturn(new ExecuteAndReturnClosure() {
			@Override
			public <T> T execute() {
				TransporterHost localTh = gr.reattach(th);
				if (localTh.getHypervDeploymentInfo() != null) {
					HypervDiscoveryItem di = localTh.getHypervDeploymentInfo().getHypervHosts().get(0).getDiscoveryItem();
					return (T) gr.reattach(di);
				} else {
					return null;
				}
			}
		});
	}

	/**
	 * Reattaches the VM and its discovery item inside readAndReturn, then lets
	 * HypervUtils.getProxyTransporter choose the proxy for that item; the result may be null.
	 */
	@Transactional(readOnly = true)
	public TransporterHost getProxyTransporterOnVirtualMachine(final VirtualMachine vm) throws TransporterHostServiceException {
		try {
			HypervDiscoveryItem di = gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() {
					VirtualMachine virtualMachine = gr.reattach(vm);
					return (T) gr.reattach(virtualMachine.getDiscoveryItem());
				}
			});
			TransporterHost proxyTransporter = HypervUtils.getProxyTransporter(gr, di);
			return (proxyTransporter == null) ? null : proxyTransporter;
		} catch (Throwable t) {
			throw new TransporterHostServiceException(t);
		}
	}

	/**
	 * Same as getProxyTransporterOnVirtualMachine, but starts from the host's discovery item.
	 */
	@Transactional(readOnly = true)
	public TransporterHost getProxyTransporterOnHost(final HypervHost host) throws TransporterHostServiceException {
		try {
			HypervDiscoveryItem di = gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() {
					HypervHost hypervHost = gr.reattach(host);
					return (T) gr.reattach(hypervHost.getDiscoveryItem());
				}
			});
			TransporterHost proxyTransporter = HypervUtils.getProxyTransporter(gr, di);
			return (proxyTransporter == null) ? null : proxyTransporter;
		} catch (Throwable t) {
			throw new TransporterHostServiceException(t);
		}
	}
}
