/*
 * Stores vSphere resource pools and vApps found during discovery as ResourcePool entities, and
 * serves lookups, removal, parent queries and descendant counts over them. store keys each pool on
 * its managed object reference value within the data center, refreshes its links to host, cluster
 * and parent pool, and copies CPU and memory limits from the pool config. The counting methods
 * recurse through child pools and add the virtual machine counts that VirtualMachineService
 * reports at each level. Parent queries walk up to the first ancestor that is not a resource pool,
 * then consult ClusterService or the EsxHost itself. Failures are wrapped in
 * ResourcePoolServiceException.
 */
package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.ResourcePoolServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.ObjectUtils;
import com.company.product.utils.StringUtils;
import com.vmware.vim25.ResourceConfigSpec;
import com.vmware.vim25.mo.VirtualApp;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ResourcePoolService {

	@Autowired	@Qualifier("AlerterDiscovery") private Alerter alerter;

	@Autowired  private ClusterService clusterService;
	@Autowired  private GenericResolver gr;
	/**
	 * Supplies the per-pool virtual machine count that countDescendants adds at each level.
	 */
	@Autowired 	private VirtualMachineService virtualMachineService;

	/**
	 * Rolls back on any Throwable, including the wrapping exception raised in the catch block.
	 */
	@Transactional(readOnly=false,rollbackFor=Throwable.class)
	public ResourcePool store(DiscoveryContext context, EsxHost esxHost, Cluster cluster, ResourcePool pool, com.vmware.vim25.mo.ResourcePool vmwareResourcePool) throws ResourcePoolServiceException {
		try {
			String uuid = vmwareResourcePool.getMOR().getVal();
			Datacenter datacenter = context.getDatacenter();
			// Reuses the record stored for this reference value in the data center, or starts a
			// new one when none exists.
			ResourcePool resourcePool = ObjectUtils.firstNonNull(getByUuidAndDatacenter(uuid,datacenter),new ResourcePool());
			// Limits are cleared before the config is read, so a pool whose config or allocation
			// is missing ends up with null limits rather than stale ones. The vApp flag is set
			// when the vSphere object is a VirtualApp.
			resourcePool.setName(StringUtils.unescapeVmwareUrlChars(vmwareResourcePool.getName())).setEsxHost(esxHost).setCluster(cluster).setVapp(vmwareResourcePool instanceof VirtualApp).setResourcePool(pool).setCpuLimit(null).setMemLimit(null).setDatacenter(datacenter).setUpdated(context.getTimestamp());
			resourcePool.setCondition(Hierarchical.CONDITION.NORMAL);
			ResourceConfigSpec config = vmwareResourcePool.getConfig();
			if (config!=null && config.getCpuAllocation()!=null) {
				// A missing limit and -1, which vSphere uses for unlimited, are both stored as
				// null; any other value is kept as is.
				Long limit = config.getCpuAllocation().getLimit();
				resourcePool.setCpuLimit(limit==null || limit==-1 ? null : limit);
			}
			if (config!=null && config.getMemoryAllocation()!=null) {
				// Missing or -1 limits become null. Any other value is multiplied in long
				// arithmetic, so 2048 becomes 2048*1024*1024 = 2147483648 bytes without int
				// overflow.
				Long limit = config.getMemoryAllocation().getLimit();
				// limit is reported in MB, stored in bytes
				resourcePool.setMemLimit(limit==null || limit==-1 ? null : limit*1024*1024);
				// Expandable reservation is written only when a memory allocation is present;
				// otherwise the stored value stays as it was.
				resourcePool.setExpandableReservation(config.getMemoryAllocation().getExpandableReservation());
			}
			// Uuid, morId and added are set only on creation, since an existing record already
			// carries the uuid it was found by.
			if (resourcePool.getId()==null) {
				resourcePool.setUuid(uuid);
				resourcePool.setMorId(uuid);
				resourcePool.setAdded(context.getTimestamp());
			}
			alerter.l7info("vmware.services.discovery.found.rpool",resourcePool.getName(),resourcePool.getMorId());
			return gr.save(resourcePool);
		} catch (Throwable t) {
			throw new ResourcePoolServiceException(t);
		}
	}

	public ResourcePool getByUuidAndDatacenter(String uuid, Datacenter dc) throws ResourcePoolServiceException {
		try {
			// Single-result match on uuid and data center; store uses it to choose between update
			// and insert.
			return gr.getSingleByAttribute(ResourcePool.class,null,"uuid",uuid,"datacenter", dc);
		} catch (Throwable t) {
			throw new ResourcePoolServiceException(t);
		}
	}

	public ResourcePool getByMorId(String morId) throws ResourcePoolServiceException {
		try {
			// Matches the uuid attribute against the given value. store sets uuid and morId to the
			// same reference value, so either one identifies the pool.
			return gr.getSingleByAttribute(ResourcePool.class,null,"uuid",morId);
		} catch (Throwable t) {
			throw new ResourcePoolServiceException(t);
		}
	}

	public Collection<ResourcePool> getByDatacenter(Datacenter datacenter) throws ResourcePoolServiceException {
		try {
			// This query and the three content queries below return pools whose named attribute
			// equals the argument, ordered by Restriction.NAME_ASC_CI.
			return gr.getMultipleByAttribute(ResourcePool.class, Restriction.NAME_ASC_CI,"datacenter", datacenter);
		} catch (Throwable t) {
			throw new ResourcePoolServiceException(t);
		}
	}

	public Collection<ResourcePool> getEsxHostContents(EsxHost esxHost) throws ResourcePoolServiceException {
		try {
			return gr.getMultipleByAttribute(ResourcePool.class,Restriction.NAME_ASC_CI,"esxHost", esxHost);
		} catch (Throwable t) {
			throw new ResourcePoolServiceException(t);
		}
	}

	public Collection<ResourcePool> getResourcePoolContents(ResourcePool resourcePool) throws ResourcePoolServiceException {
		try {
			return gr.getMultipleByAttribute(ResourcePool.class,Restriction.NAME_ASC_CI,"resourcePool", resourcePool);
		} catch (Throwable t) {
			throw new ResourcePoolServiceException(t);
		}
	}

	public Collection<ResourcePool> getClusterContents(Cluster cluster) throws ResourcePoolServiceException {
		try {
			return gr.getMultipleByAttribute(ResourcePool.class, Restriction.NAME_ASC_CI,"cluster", cluster);
		} catch (Throwable t) {
			throw new ResourcePoolServiceException(t);
		}
	}

	public void removeAllByDatacenter(Datacenter datacenter) throws ResourcePoolServiceException {
		try {
			gr.removeByAttribute(ResourcePool.class, null, "datacenter", datacenter);
		} catch (Throwable t) {
			throw new ResourcePoolServiceException(t);
		}
	}

	@Transactional(readOnly=true)
	public List<Datastore> getDatastores(ResourcePool resourcePool) throws ResourcePoolServiceException {
		try {
			// A Cluster parent gets its datastores from ClusterService; any other parent is cast
			// to EsxHost and returns its own list.
			Hierarchical parent = resourcePool.getFirstNonResourcePoolParent();
			if (parent instanceof  Cluster) {
				return clusterService.getDatastores((Cluster)parent);
			} else {
				return ((EsxHost)parent).getDatastores();
			}
		} catch (Throwable t) {
			throw new ResourcePoolServiceException(t);
		}
	}

	@Transactional(readOnly=true)
	public Long getLargestMemorySizeOfParent(ResourcePool resourcePool) throws ResourcePoolServiceException {
		try {
			// Reattached before parents are walked. A cluster answers through
			// ClusterService.getLargestMemorySize, and a host with its own memory size.
			resourcePool = gr.reattach(resourcePool);
			Hierarchical parent = resourcePool.getFirstNonResourcePoolParent();
			if (parent instanceof  Cluster) {
				return clusterService.getLargestMemorySize((Cluster)parent);
			} else {
				return ((EsxHost)parent).getMemorySize();
			}
		} catch (Throwable t) {
			throw new ResourcePoolServiceException(t);
		}
	}

	public void remove(ResourcePool resourcePool) throws ResourcePoolServiceException {
		try {
			gr.remove(resourcePool);
		} catch (Throwable t) {
			throw new ResourcePoolServiceException(t);
		}
	}

	/**
	 * Counts what lies under a pool, not the pool itself: the VM service's count for it, plus its
	 * child pools and their contents, through mutual recursion with
	 * countDescendantsByResourcePool. Example: pool A has one child B, the VM counts are 1 for A
	 * and 2 for B, and B has no child pools, which gives 1 + 1 + (2 + 0) = 4.
	 */
	public int countDescendants(@NN ResourcePool resourcePool) throws ResourcePoolServiceException {
		try {
			int total = 0;
			total += virtualMachineService.countDescendantsByResourcePool(resourcePool);
			total += countDescendantsByResourcePool(resourcePool);
			return total;
		} catch (Throwable t) {
			throw new ResourcePoolServiceException(t);
		}
	}

	private int countDescendantsByResourcePool(@NN ResourcePool resourcePool) throws ResourcePoolServiceException {
		try {
			int total = 0;
			// Direct children only. Each child adds one, and countDescendants covers its contents;
			// the recursion ends at pools with no children.
			Collection<ResourcePool> resourcePools = gr.getMultipleByAttribute(ResourcePool.class, Restriction.withAlias("resourcePool"), "resourcePool",resourcePool);
			total += resourcePools.size();
			if (resourcePools.size()>0) {
				for(ResourcePool rp : resourcePools) {
					total += countDescendants(rp);
				}
			}
			return total;
		} catch (Throwable t) {
			throw new ResourcePoolServiceException(t);
		}
	}

	public int countDescendantsByCluster(@NN Cluster cluster) throws ResourcePoolServiceException {
		try {
			int total = 0;
			// Each pool whose cluster attribute is this cluster adds one, plus whatever
			// countDescendants finds beneath it.
			Collection<ResourcePool> resourcePools = gr.getMultipleByAttribute(ResourcePool.class, Restriction.withAlias("cluster"),"cluster",(cluster));
			total += resourcePools.size();
			if (resourcePools.size()>0) {
				for(ResourcePool resourcePool : resourcePools) {
					total += countDescendants(resourcePool);
				}
			}
			return total;
		} catch (Throwable t) {
			throw new ResourcePoolServiceException(t);
		}
	}

	public int countDescendantsByDatacenter(@NN Datacenter datacenter) throws ResourcePoolServiceException {
		try {
			int total = 0;
			Collection<ResourcePool> resourcePools = gr.getMultipleByAttribute(ResourcePool.class,Restriction.withAlias("datacenter"),"datacenter",datacenter);
			if (resourcePools.size()>0) {
				for(ResourcePool rp : resourcePools) {
					// Only pools without a parent pool start a count. Nested pools are reached
					// through countDescendants, so within a data center each pool is counted once.
					if (rp.getResourcePool()==null) {
						total += 1 + countDescendants(rp);
					}
				}
			}
			return total;
		} catch (Throwable t) {
			throw new ResourcePoolServiceException(t);
		}
	}

	public int countDescendantsByEsxHost(@NN EsxHost esxHost) throws ResourcePoolServiceException {
		try {
			int total = 0;
			// Each pool whose esxHost attribute is this host adds one, plus whatever
			// countDescendants finds beneath it.
			Collection<ResourcePool> resourcePools = gr.getMultipleByAttribute(ResourcePool.class,Restriction.withAlias("esxHost"),"esxHost",(esxHost));
			total += resourcePools.size();
			if (resourcePools.size()>0) {
				for(ResourcePool rp : resourcePools) {
					total += countDescendants(rp);
				}
			}
			return total;
		} catch (Throwable t) {
			throw new ResourcePoolServiceException(t);
		}
	}

	public Hierarchical getFirstNonResourcePoolParent(final ResourcePool resourcePool) throws ResourcePoolServiceException {
		try {
			// Runs the walk through gr.readAndReturn. The pool is reattached, its first
			// non-resource-pool ancestor is found, and that ancestor is reattached before it is
			// returned. Checked and runtime exceptions are wrapped in
			// ResourcePoolServiceException.
			return gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				@SuppressWarnings("unchecked")
				public <T> T execute() throws Exception {
					Hierarchical parent = gr.reattach(resourcePool).getFirstNonResourcePoolParent();
					return (T)gr.reattach((Identifiable)parent);
				}
			});
		} catch (Exception e) {
			throw new ResourcePoolServiceException(e);
		}
	}
}
