/*
 * Stores the clusters found during a vCenter discovery run and answers queries about them. The
 * store method inserts or updates a cluster keyed by its managed object reference value and
 * vCenter, and fills name, datacenter, folder, condition and the highest VM hardware version from
 * the live ClusterComputeResource before saving through the generic resolver. The other methods
 * read clusters by datacenter, folder or vCenter, and pick hosts or shared networks and datastores
 * from the host service's view of a cluster. They also remove clusters and count descendants by
 * adding up counts from the VM, resource pool and host services. Every method wraps any Throwable
 * in ClusterServiceException.
 */
package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.ClusterServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ObjectUtils;
import com.company.product.utils.StringUtils;
import com.vmware.vim25.ManagedEntityStatus;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.EnvironmentBrowser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ClusterService {
	@Autowired
	private EsxHostService esxHostService;

	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;
	/**
	 * Generic persistence resolver behind every query, save and removal here; the Object arrays
	 * passed to it hold alternating attribute names and values.
	 */
	@Autowired
	private GenericResolver gr;

	@Autowired
	private ResourcePoolService resourcePoolService;
	@Autowired
	private VirtualMachineService virtualMachineService;

	/**
	 * Spring rolls back by default only on unchecked exceptions, so rollbackFor = Throwable is
	 * what makes the wrapping ClusterServiceException undo the save.
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public Cluster store(DiscoveryContext context, Folder folder,
			ClusterComputeResource vmwareCluster) throws ClusterServiceException {
		try {
			// The managed object reference value is the lookup key within the vCenter and becomes
			// both uuid and morId of a newly created cluster.
			String uuid = vmwareCluster.getMOR().getVal();
			// The stored cluster for this vCenter is used when the lookup finds one; otherwise a
			// new Cluster with a null id is used, and later branches test getId() == null to tell
			// the two cases apart.
			Cluster cluster = ObjectUtils.firstNonNull(new Cluster[] {
					getByUuidAndVirtualCenter(uuid, context.getVirtualCenter()),
					new Cluster() });

			Datacenter datacenter = context.getDatacenter();

			// The name is unescaped from vSphere's URL-escaped form; updated takes the run's
			// context timestamp, while added below uses the current time.
			cluster.setName(StringUtils.unescapeVmwareUrlChars(vmwareCluster.getName()))
					.setDatacenter(datacenter).setFolder(folder)
					.setUpdated(context.getTimestamp());

			// Only a gray overall status marks the cluster INACCESSIBLE; green, yellow, red or a
			// null status all give NORMAL.
			if (ManagedEntityStatus.gray.equals(vmwareCluster
					.getOverallStatus())) {
				cluster.setCondition(Hierarchical.CONDITION.INACCESSIBLE);
			} else {
				cluster.setCondition(Hierarchical.CONDITION.NORMAL);
			}

			EnvironmentBrowser browser = vmwareCluster
					.getEnvironmentBrowser();
			// Zero means no version was found and is kept when the cluster exposes no environment
			// browser.
			Long hwVersion = 0L;
			if (browser != null)
				hwVersion = VmwareUtils
						.getMaxVmHardwareVersion(browser);

			// A detected version always overwrites; on failure a new cluster gets 0 with a
			// warning, but an existing one keeps its stored value, e.g. a cluster saved earlier
			// with 10 stays at 10 when this run detects 0.
			if (hwVersion != 0) {
				cluster.setHwVersion(hwVersion);
				alerter.l7info("vmware.services.discovery.cluster.hw.version.detected",
						new Object[] { cluster.getName(), hwVersion });
			} else if (cluster.getId() == null) {

				cluster.setHwVersion((long) 0);
				alerter.l7warn("vmware.services.discovery.cluster.hw.version.fail2",
						new Object[] { cluster.getName(), 0 });
			}

			// Identity fields, vCenter and added date are set only on first insert, so rediscovery
			// never changes them.
			if (cluster.getId() == null) {
				cluster.setUuid(uuid).setMorId(uuid)
						.setAdded(DatetimeUtils.getCurrentDatetime())
						.setVirtualCenter(context.getVirtualCenter());
			}

			alerter.l7info("vmware.services.discovery.found.cluster",
					new Object[] { cluster.getName(), cluster.getMorId() });

			return gr.save(cluster);
		} catch (Throwable e) {
			throw new ClusterServiceException(e);
		}
	}

	public Cluster getByUuidAndVirtualCenter(String uuid, VirtualCenter vc)
			throws ClusterServiceException {
		try {
			return gr.getSingleByAttribute(Cluster.class, null,
					new Object[] { "uuid", uuid, "virtualCenter", vc });
		} catch (Throwable e) {
			throw new ClusterServiceException(e);
		}
	}

	public List<Cluster> getTopLevel(Datacenter dc)
			throws ClusterServiceException {
		try {
			// Top-level clusters are those of the datacenter with no folder; results are ordered
			// by name, ignoring case.
			return gr.getMultipleByAttribute(Cluster.class,
					Restriction.NAME_ASC_CI, new Object[] { "datacenter", dc,
							"folder", null });
		} catch (Throwable e) {
			throw new ClusterServiceException(e);
		}
	}

	public List<Cluster> getForDatacenter(Datacenter dc)
			throws ClusterServiceException {
		try {
			return gr.getMultipleByAttribute(Cluster.class,
					Restriction.NAME_ASC_CI, new Object[] { "datacenter", dc });
		} catch (Throwable e) {
			throw new ClusterServiceException(e);
		}
	}

	public List<Cluster> getByVc(VirtualCenter vc)
			throws ClusterServiceException {
		try {
			return gr.getMultipleByAttribute(Cluster.class,
					Restriction.NAME_ASC_CI,
					new Object[] { "virtualCenter", vc });
		} catch (Throwable e) {
			throw new ClusterServiceException(e);
		}
	}

	public List<Cluster> getFolderContents(Folder folder)
			throws ClusterServiceException {
		try {
			return gr.getMultipleByAttribute(Cluster.class,
					Restriction.NAME_ASC_CI, new Object[] { "folder", folder });
		} catch (Throwable e) {
			throw new ClusterServiceException(e);
		}
	}

	/**
	 * Gets first available ESX in supplied cluster by following criteria: First
	 * available in the list of all available hosts ordered ascending by
	 * hostname
	 * 
	 * @throws ClusterServiceException
	 */
	@Transactional(readOnly = true)
	public EsxHost getFirstAvailableEsxHostOrderedByHostname(Cluster cluster)
			throws ClusterServiceException {
		try {
			Collection<EsxHost> hosts = esxHostService
					.getClusterContentsOrderByHostname(cluster);
			// Hosts come sorted by hostname, so the first accessible one wins; null is returned
			// when the cluster has no hosts or none is accessible.
			for (EsxHost host : hosts) {
				if (host.isAccessible())
					return host;
			}
			return null;
		} catch (Throwable e) {
			throw new ClusterServiceException(e);
		}
	}

	/**
	 * Gets first available ESX in supplied cluster which has most RAM memory
	 * size.
	 * 
	 * @throws ClusterServiceException
	 */
	@Transactional(readOnly = true)
	public EsxHost getAvailableEsxHostWhichHasMostRam(Cluster cluster)
			throws ClusterServiceException {
		try {
			Collection<EsxHost> hosts = esxHostService
					.getClusterContentsOrderByHostname(cluster);
			EsxHost bestCandidate = null;

			// Inaccessible hosts are skipped, and the strict greater-than keeps the earlier
			// hostname on ties: hosts a (8 GB), b (16 GB), c (16 GB) give b.
			for (EsxHost host : hosts) {
				if (host.isAccessible()) {
					if (bestCandidate == null
							|| host.getMemorySize() > bestCandidate
									.getMemorySize())
						bestCandidate = host;
				}
			}
			return bestCandidate;
		} catch (Throwable e) {
			throw new ClusterServiceException(e);
		}
	}

	/**
	 * Gets networks available in this cluster. Networks are returned only if
	 * they're available on all hosts in this cluster.
	 * 
	 * @throws ClusterServiceException
	 */
	@Transactional(readOnly = true)
	public List<Network> getNetworks(Cluster cluster)
			throws ClusterServiceException {
		try {
			List<Network> networks = new ArrayList<Network>(5);
			// Maps each network id to the number of hosts that list it.
			Map<Long, Integer> networksMap = new HashMap<Long, Integer>(5);
			Collection<EsxHost> hosts = esxHostService.getByCluster(cluster);
			for (EsxHost host : hosts) {
				for (Network net : host.getNetworks()) {
					Long netId = net.getId();
					if (!networksMap.containsKey(netId)) {
						networksMap.put(netId, 1);
					} else {
						networksMap.put(netId, networksMap.get(netId) + 1);
					}
				}
			}

			for (Long netId : networksMap.keySet()) {
				// A network is kept only when its count equals the host count: with 3 hosts, one
				// seen 3 times is returned and one seen 2 times is not. No hosts give an empty
				// list, and the order follows HashMap iteration, not names.
				if (networksMap.get(netId) == hosts.size())
					networks.add(gr.get(Network.class, netId));
			}

			return networks;
		} catch (Throwable e) {
			throw new ClusterServiceException(e);
		}
	}

	/**
	 * Gets datastores available in this cluster. Datastores are returned only
	 * if they're available on all hosts in this cluster.
	 * 
	 * @throws ClusterServiceException
	 */
	@Transactional(readOnly = true)
	public List<Datastore> getDatastores(Cluster cluster)
			throws ClusterServiceException {
		try {
			List<Datastore> datastores = new ArrayList<Datastore>(5);
			// Same counting scheme as getNetworks: datastore id mapped to the number of hosts
			// listing it.
			Map<Long, Integer> map = new HashMap<Long, Integer>(5);
			Collection<EsxHost> hosts = esxHostService.getByCluster(cluster);
			for (EsxHost host : hosts) {
				for (Datastore ds : host.getDatastores()) {
					Long dsId = ds.getId();
					if (!map.containsKey(dsId)) {
						map.put(dsId, 1);
					} else {
						map.put(dsId, map.get(dsId) + 1);
					}
				}
			}

			for (Long dsId : map.keySet()) {
				// Keeps datastores present on every host; for 4 hosts a datastore counted 4 times
				// is returned, one counted 3 times is dropped.
				if (map.get(dsId) == hosts.size())
					datastores.add(gr.get(Datastore.class, dsId));
			}

			return datastores;
		} catch (Throwable e) {
			throw new ClusterServiceException(e);
		}
	}

	/**
	 * Gets largest ESX host memory in this cluster
	 * 
	 * @throws ClusterServiceException
	 */
	public Long getLargestMemorySize(Cluster cluster)
			throws ClusterServiceException {
		try {
			// Returns 0 for a cluster with no hosts; unlike getAvailableEsxHostWhichHasMostRam,
			// every host counts here, accessible or not.
			Long largestMemorySize = 0L;
			List<EsxHost> hosts = esxHostService.getByCluster(cluster);

			for (EsxHost host : hosts) {
				if (largestMemorySize < host.getMemorySize())
					largestMemorySize = host.getMemorySize();
			}

			return largestMemorySize;
		} catch (Throwable e) {
			throw new ClusterServiceException(e);
		}
	}

	public void remove(Collection<Cluster> clusters)
			throws ClusterServiceException {
		try {
			gr.remove(clusters);
		} catch (Throwable e) {
			throw new ClusterServiceException(e);
		}

	}

	public void remove(Cluster cluster) throws ClusterServiceException {
		try {
			// The single cluster is wrapped in an array for the resolver's batch removal.
			gr.remove(new Identifiable[] { cluster });
		} catch (Throwable e) {
			throw new ClusterServiceException(e);
		}

	}

	public void removeById(Collection<Long> idList)
			throws ClusterServiceException {
		try {
			gr.remove(Cluster.class, idList);
		} catch (Throwable e) {
			throw new ClusterServiceException(e);
		}

	}

	public int countDescendants(@NN Cluster cluster)
			throws ClusterServiceException {
		try {
			// Adds up the VMs, resource pools and hosts that each service counts under this
			// cluster; the cluster itself is not counted.
			int total = 0;

			total += virtualMachineService.countDescendantsByCluster(cluster);
			total += resourcePoolService.countDescendantsByCluster(cluster);
			total += esxHostService.countDescendantsByCluster(cluster);

			return total;
		} catch (Throwable e) {
			throw new ClusterServiceException(e);
		}
	}

	public int countDescendantsByDatacenter(@NN Datacenter datacenter)
			throws ClusterServiceException {
		try {
			int total = 0;
			// Counts the datacenter's clusters themselves plus everything under each: two clusters
			// with 5 and 3 descendants give 2 + 5 + 3 = 10.
			Collection<Cluster> clusters = gr.getMultipleByAttribute(
					Cluster.class,
					Restriction.withAlias(new String[] { "datacenter" }),
					new Object[] { "datacenter", datacenter });
			total += clusters.size();
			if (clusters.size() > 0)
				for (Cluster cluster : clusters) {
					total += countDescendants(cluster);
				}

			return total;
		} catch (Throwable e) {
			throw new ClusterServiceException(e);
		}
	}

	public int countDescendantsByFolder(@NN Folder folder)
			throws ClusterServiceException {
		try {
			int total = 0;
			// Same sum as countDescendantsByDatacenter, but over the clusters placed directly in
			// the given folder.
			Collection<Cluster> clusters = gr.getMultipleByAttribute(
					Cluster.class,
					Restriction.withAlias(new String[] { "folder" }),
					new Object[] { "folder", folder });
			total += clusters.size();
			if (clusters.size() > 0)
				for (Cluster cluster : clusters) {
					total += countDescendants(cluster);
				}

			return total;
		} catch (Throwable e) {
			throw new ClusterServiceException(e);
		}
	}

	public List<Cluster> getAllClusters() throws ClusterServiceException {
		try {
			return gr.getAll(Cluster.class);
		} catch (Throwable e) {
			throw new ClusterServiceException(e);
		}
	}

	/**
	 * Gets cluster count
	 * 
	 * @throws ClusterServiceException
	 */
	public Integer getClusterCount() throws ClusterServiceException {
		try {
			// The resolver counts instances instead of loading every cluster as getAllClusters
			// does.
			return gr.getInstanceCount(Cluster.class);
		} catch (Throwable e) {
			throw new ClusterServiceException(e);
		}
	}
}
