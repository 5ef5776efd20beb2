/*
 * Stores the datacenters found during discovery and answers queries about them. The store method
 * inserts or updates a datacenter keyed by its managed object reference value, within the
 * context's vCenter when one is present and otherwise within the context's discovery item. Lookups
 * by vCenter, discovery item or folder go through the generic resolver. Descendant counts add up
 * what the cluster, resource pool, folder and host services report, and the cluster count already
 * includes each cluster's own contents. Every method wraps any Throwable in
 * DatacenterServiceException.
 */
package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DatacenterServiceException;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ObjectUtils;
import com.company.product.utils.StringUtils;

import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DatacenterService {
	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;

	@Autowired
	private GenericResolver gr;
	@Autowired
	private FolderService folderService;
	@Autowired
	private ResourcePoolService resourcePoolService;
	@Autowired
	private EsxHostService esxHostService;
	@Autowired
	private ClusterService clusterService;

	/**
	 * rollbackFor = Throwable lets the checked DatacenterServiceException roll back the save,
	 * which Spring's default would not.
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public Datacenter store(DiscoveryContext context, Folder folder,
			com.vmware.vim25.mo.Datacenter dc)
			throws DatacenterServiceException {
		try {
			String uuid = dc.getMOR().getVal();

			// A context without a vCenter selects the discovery-item key below and is the only
			// case where discoveryItem is recorded.
			boolean isStandalone = context.getVirtualCenter() == null;

			// With a vCenter the stored datacenter is looked up by (uuid, vCenter), without one by
			// (uuid, discovery item); a new Datacenter with a null id is used when none is found.
			Datacenter datacenter = (isStandalone) ? ObjectUtils.firstNonNull(new Datacenter[] {
					getByUuidAndDiscoveryItem(uuid, context.getDi()),
					new Datacenter() }) : ObjectUtils.firstNonNull(new Datacenter[] {
					getByUuidAndVirtualCenter(uuid, context.getVirtualCenter()),
					new Datacenter() });

			// One timestamp serves both updated and added, so a newly inserted datacenter has
			// equal values for the two.
			DateTime currentDatetime = DatetimeUtils.getCurrentDatetime();
			// Folder, vCenter (null when standalone), name and morId are overwritten on every run,
			// and condition is always NORMAL, with no status check as clusters have.
			datacenter.setFolder(folder)
					.setVirtualCenter(context.getVirtualCenter())
					.setName(StringUtils.unescapeVmwareUrlChars(dc.getName()))
					.setMorId(dc.getMOR().getVal())
					.setUpdated(currentDatetime)
					.setCondition(Hierarchical.CONDITION.NORMAL);

			// uuid and discoveryItem are set only on first insert; discoveryItem stays null for
			// datacenters found through a vCenter.
			if (datacenter.getId() == null) {
				datacenter.setUuid(uuid)
						.setDiscoveryItem(
								(isStandalone) ? context.getDi() : null)
						.setAdded(currentDatetime);
			}

			alerter.l7info("vmware.services.discovery.found.dc",
					new Object[] { datacenter.getName(), datacenter.getMorId() });

			return gr.save(datacenter);
		} catch (Throwable e) {
			throw new DatacenterServiceException(e);
		}

	}

	@Transactional(readOnly = true)
	public Datacenter getByUuidAndVirtualCenter(String uuid, VirtualCenter vc)
			throws DatacenterServiceException {
		try {
			return gr.getSingleByAttribute(Datacenter.class, null,
					new Object[] { "uuid", uuid, "virtualCenter", vc });
		} catch (Throwable e) {
			throw new DatacenterServiceException(e);
		}
	}

	@Transactional(readOnly = true)
	public Datacenter getByUuidAndDiscoveryItem(String uuid, VmwareDiscoveryItem di)
			throws DatacenterServiceException {
		try {
			return gr.getSingleByAttribute(Datacenter.class, null,
					new Object[] { "uuid", uuid, "discoveryItem", di });
		} catch (Throwable e) {
			throw new DatacenterServiceException(e);
		}
	}

	public Datacenter getByDiscoveryItem(VmwareDiscoveryItem di)
			throws DatacenterServiceException {
		try {
			// Matches only datacenters stored without a vCenter, because store records
			// discoveryItem only in that case.
			return gr.getSingleByAttribute(Datacenter.class, null,
					new Object[] { "discoveryItem", di });
		} catch (Throwable e) {
			throw new DatacenterServiceException(e);
		}
	}

	public Collection<Datacenter> getTopLevel(VirtualCenter vc)
			throws DatacenterServiceException {
		try {
			// Top-level within one vCenter means no folder; results are ordered by name, ignoring
			// case.
			return gr.getMultipleByAttribute(Datacenter.class,
					Restriction.NAME_ASC_CI, new Object[] { "virtualCenter",
							vc, "folder", null });
		} catch (Throwable e) {
			throw new DatacenterServiceException(e);
		}
	}

	public List<Datacenter> getByVc(VirtualCenter vc)
			throws DatacenterServiceException {
		try {
			return gr.getMultipleByAttribute(Datacenter.class,
					Restriction.NAME_ASC_CI,
					new Object[] { "virtualCenter", vc });
		} catch (Throwable e) {
			throw new DatacenterServiceException(e);
		}
	}

	public List<Datacenter> getWithDiscoveryItem(VmwareDiscoveryItem di)
			throws DatacenterServiceException {
		try {
			return gr.getMultipleByAttribute(Datacenter.class, null,
					new Object[] { "discoveryItem", di });
		} catch (Throwable e) {
			throw new DatacenterServiceException(e);
		}
	}

	/**
	 * Gets all top-level datacenters, i.e. those which are not placed in any
	 * {@link Folder}.
	 */
	public Collection<Datacenter> getAllTopLevel()
			throws DatacenterServiceException {
		try {
			// Unlike getTopLevel this spans every vCenter and every discovery item.
			return gr.getMultipleByAttribute(Datacenter.class,
					Restriction.NAME_ASC_CI, new Object[] { "folder", null });
		} catch (Throwable e) {
			throw new DatacenterServiceException(e);
		}
	}

	public List<Datacenter> getFolderContents(Folder folder)
			throws DatacenterServiceException {
		try {
			return gr.getMultipleByAttribute(Datacenter.class,
					Restriction.NAME_ASC_CI, new Object[] { "folder", folder });
		} catch (Throwable e) {
			throw new DatacenterServiceException(e);
		}
	}

	public void remove(Collection<Datacenter> datacenters)
			throws DatacenterServiceException {
		try {
			gr.remove(datacenters);
		} catch (Throwable e) {
			throw new DatacenterServiceException(e);
		}

	}

	public void removeById(Collection<Long> idList)
			throws DatacenterServiceException {
		try {
			gr.remove(Datacenter.class, idList);
		} catch (Throwable e) {
			throw new DatacenterServiceException(e);
		}

	}

	public void remove(Datacenter datacenter)
			throws DatacenterServiceException {
		try {
			gr.remove(new Identifiable[] { datacenter });
		} catch (Throwable e) {
			throw new DatacenterServiceException(e);
		}

	}

	public int countDescendants(@NN Datacenter datacenter)
			throws DatacenterServiceException {
		try {
			int total = 0;
			// The datacenter itself is not counted; the cluster service's figure covers the
			// clusters and their VMs, resource pools and hosts, and the other services add their
			// own datacenter-wide counts.
			total += clusterService.countDescendantsByDatacenter(datacenter);
			total += resourcePoolService.countDescendantsByDatacenter(datacenter);
			total += folderService.countDescendantsByDatacenter(datacenter);
			total += esxHostService.countDescendantsByDatacenter(datacenter);

			return total;
		} catch (Throwable e) {
			throw new DatacenterServiceException(e);
		}
	}

	public int countDescendantsByVirtualCenter(@NN VirtualCenter virtualCenter)
			throws DatacenterServiceException {
		try {
			int total = 0;
			// Counts the vCenter's datacenters themselves plus each one's descendants: two
			// datacenters with 4 and 6 descendants give 2 + 4 + 6 = 12.
			Collection<Datacenter> datacenters = gr
					.getMultipleByAttribute(
							Datacenter.class,
							Restriction.withAlias(new String[] { "virtualCenter" }),
							new Object[] { "virtualCenter", virtualCenter });
			total += datacenters.size();
			if (datacenters.size() > 0)
				for (Datacenter datacenter : datacenters) {
					total += countDescendants(datacenter);
				}

			return total;
		} catch (Throwable e) {
			throw new DatacenterServiceException(e);
		}
	}

	public int countDescendantsByFolder(@NN Folder folder)
			throws DatacenterServiceException {
		try {
			int total = 0;
			// Same sum as countDescendantsByVirtualCenter, over the datacenters placed directly in
			// the given folder.
			Collection<Datacenter> datacenters = gr.getMultipleByAttribute(
					Datacenter.class,
					Restriction.withAlias(new String[] { "folder" }),
					new Object[] { "folder", folder });
			total += datacenters.size();
			if (datacenters.size() > 0)
				for (Datacenter datacenter : datacenters) {
					total += countDescendants(datacenter);
				}

			return total;
		} catch (Throwable e) {
			throw new DatacenterServiceException(e);
		}
	}

	@Transactional(readOnly = true)
	public List<DatastoreCluster> getDatastoreClusters(Datacenter dc)
			throws DatacenterServiceException {
		try {
			// Passes no restriction, so unlike the other list queries here no name ordering is
			// requested.
			return gr.getMultipleByAttribute(
					DatastoreCluster.class, null,
					new Object[] { "datacenter", dc });
		} catch (Throwable e) {
			throw new DatacenterServiceException(e);
		}
	}

}
