/*
 * Turns vSphere network objects found during discovery into stored Network entities, and offers
 * lookups, removal and per-host or per-cluster network listings over them. store classifies each
 * network by its vSphere class and asks the server for the switch name and uplink role of
 * distributed port groups. It then reuses a stored record or creates one, and saves it through the
 * GenericResolver. Every public method wraps any failure in NetworkServiceException, so callers
 * see a single exception type. getNetworks decides whether an ESX host or a cluster owns the given
 * item, then delegates to EsxHostService or ClusterService.
 */
package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.NetworkServiceException;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.StringUtils;
import com.vmware.vim25.DVPortgroupConfigInfo;
import com.vmware.vim25.DVSConfigInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.DistributedVirtualPortgroup;
import com.vmware.vim25.mo.DistributedVirtualSwitch;
import com.vmware.vim25.mo.OpaqueNetwork;
import com.vmware.vim25.mo.VmwareDistributedVirtualSwitch;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class NetworkService {

	/**
	 * Receives the discovery log messages written when a network is stored and when an uplink
	 * check finds no switch reference.
	 */
	@Autowired @Qualifier("AlerterDiscovery")
	private Alerter alerter;

	@Autowired private GenericResolver gr;
	@Autowired private ClusterService clusterService;
	@Autowired private EsxHostService esxHostService;

	/**
	 * Rolls back on any Throwable, which includes the NetworkServiceException raised from the
	 * catch block, so a failed save leaves nothing half written.
	 */
	@Transactional(readOnly=false,rollbackFor=Throwable.class)
	public Network store(DiscoveryContext context,
						 com.vmware.vim25.mo.Network vmwareNetwork) throws NetworkServiceException {
		try {
			// The managed object reference value becomes both the uuid and the morId of the stored
			// record.
			String morId = vmwareNetwork.getMOR().getVal();
			String name = StringUtils.unescapeVmwareUrlChars(vmwareNetwork.getName());
			Datacenter datacenter = context.getDatacenter();
			// Type defaults to NORMAL. An OpaqueNetwork becomes OPAQUE, and a
			// DistributedVirtualPortgroup becomes PORTGROUP_UPLINK if its switch lists it as an
			// uplink, otherwise PORTGROUP.
			Network.NETWORK_TYPE networkType = Network.NETWORK_TYPE.NORMAL;
			if (vmwareNetwork instanceof OpaqueNetwork) {
				networkType = Network.NETWORK_TYPE.OPAQUE;
			} else if (vmwareNetwork instanceof DistributedVirtualPortgroup) {
				if (isUplinkPortGroup((DistributedVirtualPortgroup)vmwareNetwork)) {
					networkType = Network.NETWORK_TYPE.PORTGROUP_UPLINK;
				} else {
					networkType = Network.NETWORK_TYPE.PORTGROUP;
				}
			}

			// Null for anything other than a distributed port group with a readable switch
			// reference; the value is passed to the name lookup as is.
			String switchName = resolveNetworkSwitchName(vmwareNetwork);

			/*
			 * Match by UUID and DATACENTER first. Otherwise reuse a network with the same
			 * NAME, DATACENTER and SWITCH_NAME only when it has the same, known type;
			 * networks of UNKNOWN or different type are stored as new ones.
			 *
			 * e.g. uplink-pg1, switch1.
			 * 		uplink-pg1, switch2.
			 */
			Network network = getByUuidAndDatacenter(morId,datacenter);
			if (network==null) {
				network = getByNameAndDatacenter(name,datacenter,switchName);
				// Example: a stored uplink-pg1 on switch1 typed PORTGROUP_UPLINK is reused when it
				// returns with a new morId and the same type. If it was stored as UNKNOWN, or now
				// reads as PORTGROUP, it is discarded and a fresh Network is created.
				if (network!=null && (Network.NETWORK_TYPE.UNKNOWN.equals(network.getNetworkType()) || !networkType.equals(network.getNetworkType()))) {
					network = null;
				}
			}
			if (network==null) {
				network = new Network();
			}

			// Condition follows the summary's accessible flag and is rewritten on every pass, so a
			// network that becomes reachable again goes back to NORMAL.
			network.setCondition(vmwareNetwork.getSummary().isAccessible() ? Hierarchical.CONDITION.NORMAL : Hierarchical.CONDITION.INACCESSIBLE);
			// Uuid, morId, type and name are overwritten even on a reused record; this is how a
			// network matched by name takes on its new morId.
			network.setUpdated(context.getTimestamp()).setUuid(morId).setMorId(morId).setDatacenter(datacenter).setNetworkType(networkType).setName(name);
			// The added timestamp is set only on a record without an id, so it keeps the time the
			// network was first discovered.
			if (network.getId()==null) {
				network.setAdded(context.getTimestamp());
			}
			network.setSwitchName(switchName);
			alerter.l7info("vmware.services.discovery.found.network",network.getName(),network.toString());
			return gr.save(network);
		} catch (Throwable t) {
			throw new NetworkServiceException(t);
		}
	}

	/**
	 * Checks if the given PortGroup is an uplink port group of its distributed switch
	 */
	private boolean isUplinkPortGroup(DistributedVirtualPortgroup pg) {
		// A missing port group config, switch config or uplink list each yield false silently;
		// only a missing switch reference is also logged as a warning.
		DVPortgroupConfigInfo config = pg.getConfig();
		if (config==null) {
			return false;
		}

		ManagedObjectReference dvSwitchMor = config.getDistributedVirtualSwitch();
		if (dvSwitchMor==null) {
			alerter.l7warn("vmware.services.discovery.cannot.detect.uplink.portgroup", pg.getName());
			return false;
		}
		// Builds a managed-object proxy for the switch on the port group's own server connection;
		// getConfig then reads the switch configuration from that server.
		VmwareDistributedVirtualSwitch dvSwitch = new VmwareDistributedVirtualSwitch(pg.getServerConnection(), dvSwitchMor);
		DVSConfigInfo dvSwitchConfig = dvSwitch.getConfig();
		if (dvSwitchConfig==null) {
			return false;
		}
		ManagedObjectReference[] uplinkPortgroupList = dvSwitchConfig.getUplinkPortgroup();
		if (uplinkPortgroupList==null) {
			return false;
		}

		for (ManagedObjectReference mor : uplinkPortgroupList) {
			// Compares each uplink reference with this port group's own reference through
			// VmwareUtils.areEqual; the first match ends the scan.
			if (VmwareUtils.areEqual(mor, pg.getMOR())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Resolves VirtualSwitch name from Network, if applicable. Return null when not applicable.
	 *
	 * FIXME: implement this method for other network types.
	 */
	private String resolveNetworkSwitchName(com.vmware.vim25.mo.Network vmwareNetwork) {
		// Reads the switch reference from the port group config and fetches the switch name from
		// the server. A missing config or reference returns null, as does every other network
		// type.
		if (vmwareNetwork instanceof DistributedVirtualPortgroup) {
			DVPortgroupConfigInfo portgroupConfig = ((DistributedVirtualPortgroup)vmwareNetwork).getConfig();
			if (portgroupConfig!=null) {
				ManagedObjectReference networkSwitchRef = portgroupConfig.getDistributedVirtualSwitch();
				if (networkSwitchRef!=null) {
					DistributedVirtualSwitch networkSwitch = new DistributedVirtualSwitch(vmwareNetwork.getServerConnection(), networkSwitchRef);
					return networkSwitch.getName();
				}
			}
		}
		return null;
	}

	public Collection<Network> getTopLevel(Datacenter dc) throws NetworkServiceException {
		try {
			// Returns every network stored for the data center, ordered by
			// Restriction.NAME_ASC_CI.
			return gr.getMultipleByAttribute(Network.class, Restriction.NAME_ASC_CI, "datacenter",dc);
		} catch (Throwable t) {
			throw new NetworkServiceException(t);
		}
	}

	public void removeAllByDatacenter(Datacenter dc) throws NetworkServiceException {
		try {
			gr.removeByAttribute(Network.class, null, "datacenter",dc);
		} catch (Throwable t) {
			throw new NetworkServiceException(t);
		}
	}

	public Network getByUuidAndDatacenter(String uuid, Datacenter dc) throws NetworkServiceException {
		try {
			// Single-result lookup that store uses to find an earlier record of the same managed
			// object in this data center.
			return gr.getSingleByAttribute(Network.class, null, "datacenter",dc,"uuid",uuid);
		} catch (Throwable t) {
			throw new NetworkServiceException(t);
		}
	}

	public Network getByUuidAndDatacenters(String uuid, List<Datacenter> dcList) throws NetworkServiceException {
		try {
			// Same query as getByUuidAndDatacenter, except that the datacenter attribute is given
			// the whole list.
			return gr.getSingleByAttribute(Network.class, null, "datacenter",dcList,"uuid",uuid);
		} catch (Throwable t) {
			throw new NetworkServiceException(t);
		}
	}

	public List<Network> getByUuidAndDatacenter2(String uuid, Datacenter dc) throws NetworkServiceException {
		try {
			// Returns all matches instead of one, ordered by Restriction.NAME_ASC_CI.
			return gr.getMultipleByAttribute(Network.class, Restriction.NAME_ASC_CI,"datacenter",dc,"uuid",uuid);
		} catch (Throwable t) {
			throw new NetworkServiceException(t);
		}
	}

	@Transactional(readOnly=true)
	public Collection<Network> getByDi(DiscoveryItem di, String morId) throws NetworkServiceException {
		try {
			di = gr.reattach(di);
			// This query matches on morId alone, so it can return networks of other discovery
			// items. Those are removed in place through the iterator, which avoids
			// ConcurrentModificationException.
			List<Network> list = gr.getMultipleByAttribute(Network.class, null, "morId",morId);
			for (Iterator<Network> iterator = list.iterator(); iterator.hasNext(); ) {
				Network net = iterator.next();
				if (!net.isSameDiscoveryItem(di)) {
					iterator.remove();
				}
			}
			return list;
		} catch (Throwable t) {
			throw new NetworkServiceException(t);
		}
	}

	public Network getByMorIdAndDatacenter(String morId, Datacenter dc) throws NetworkServiceException {
		try {
			// Same as getByUuidAndDatacenter, but matches on the morId attribute.
			return gr.getSingleByAttribute(Network.class, null, "datacenter",dc,"morId",morId);
		} catch (Throwable t) {
			throw new NetworkServiceException(t);
		}
	}

	private Network getByNameAndDatacenter(String name, Datacenter dc, @N String switchName) throws NetworkServiceException {
		try {
			// switchName may be null (marked @N) and is passed unchanged as the third attribute
			// value.
			return gr.getSingleByAttribute(Network.class, null, "datacenter", dc, "name", name, "switchName", switchName);
		} catch (Throwable t) {
			throw new NetworkServiceException(t);
		}
	}

	public void remove(Network network) throws NetworkServiceException {
		try {
			gr.remove(network);
		} catch (Throwable t) {
			throw new NetworkServiceException(t);
		}
	}

	public void remove(Collection<Network> networkList) throws NetworkServiceException {
		try {
			gr.remove(networkList);
		} catch (Throwable t) {
			throw new NetworkServiceException(t);
		}
	}

	@Transactional(readOnly=true)
	public List<Network> getNetworks(Identifiable lu) throws NetworkServiceException {
		try {
			// Reattaches lu before its parent chain is followed inside this read-only transaction.
			lu = gr.reattach(lu);
			EsxHost esxHost = null;
			Cluster cluster = null;
			if (lu instanceof EsxHost) {
				esxHost = (EsxHost)lu;
			} else if (lu instanceof Cluster) {
				cluster = (Cluster)lu;
			} else if (lu instanceof   ResourcePool) {
				// A resource pool is answered by its first ancestor that is not a resource pool;
				// anything other than a Cluster there is cast to EsxHost.
				Hierarchical parent = ((ResourcePool)lu).getFirstNonResourcePoolParent();
				if (parent instanceof Cluster) {
					cluster = (Cluster)parent;
				} else {
					esxHost = (EsxHost)parent;
				}
			} else {
				// Any other Identifiable is rejected. This exception, like a failed cast above,
				// reaches the caller wrapped in NetworkServiceException.
				throw new FeatureNotSupportedException();
			}
			return esxHost!=null ? 	esxHostService.getNetworks(esxHost) :
									clusterService.getNetworks(cluster);
		} catch (Throwable t) {
			throw new NetworkServiceException(t);
		}
	}
}
