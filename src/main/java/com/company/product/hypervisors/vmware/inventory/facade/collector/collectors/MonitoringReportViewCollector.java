/*
 * Builds the inventory trees shown for monitoring reports: run picks a view by its type, and the
 * matching private method assembles InventoryNode trees under a holder root and returns that
 * root's children. Several views follow one pattern: they load entities through the inherited
 * loaders, passing the name filter along. They then drop items with a free license, feed the rest
 * to processNodes with an InventoryCollectContext, and sort the container nodes once at the end.
 * The datastore view also groups datastores into container folders per datacenter, with one shared
 * folder for all datacenters that have no vCenter. list rebuilds the unfiltered host or VM view
 * and returns the children of one requested node.
 */
package com.company.product.hypervisors.vmware.inventory.facade.collector.collectors;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.vmware.inventory.model.VmwareNodeDto;
import com.company.product.api.services.inventory.dto.ListInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.api.services.inventory.model.MonitoringReportNodeDto;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.inventory.facade.collector.InventoryCollectContext;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMonitoringServiceIntegration;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringObject;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReport;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportGroup;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MonitoringReportViewCollector extends AbstractViewCollector
{

	@Autowired
	private VmwareMonitoringServiceIntegration vmwareMonitoringServiceIntegration;

	/**
	 * Hands the node service and resolver to the base class, where the view methods reach them as
	 * inventoryNodeService and gr, and keeps the monitoring integration used by the host and VM
	 * views.
	 */
	public MonitoringReportViewCollector(InventoryNodeService inventoryNodeService, GenericResolver gr,
	        VmwareMonitoringServiceIntegration vmwareMonitoringServiceIntegration)
	{
		super(inventoryNodeService, gr);
		this.vmwareMonitoringServiceIntegration = vmwareMonitoringServiceIntegration;
	}

	/**
	 * Dispatches on viewType; a null filter means no name filtering. Every failure, including an
	 * unsupported view type, is rethrown as InventoryCollectorException, so an error already
	 * wrapped by a view method arrives wrapped a second time.
	 */
	public List<InventoryNode> run(@N String filter, ApiConstants.INVENTORY_VIEW_TYPE viewType) throws InventoryCollectorException
	{
		try
		{
			switch (viewType)
			{
			case MONITORING_REPORT_INVENTORY_TREE_VIEW:
				return getReportInventoryTreeView(filter);
			case MONITORING_REPORT_INVENTORY_INFRASTRUCTURE:
				return reportInventoryInfrastructure(filter);
			case MONITORING_REPORT_INVENTORY_VMWARE_ESX:
				return reportInventoryHost(filter);
			case MONITORING_REPORT_INVENTORY_VM:
				return reportInventoryVm(filter);
			case MONITORING_REPORT_INVENTORY_VMWARE_DATASTORE:
				return reportInventoryDatastore(filter);
			case MONITORING_REPORT_INVENTORY_PROTECTION:
				return reportInventoryProtection(filter);
			default:
				throw new FeatureNotSupportedException("Feature not supported: " + viewType);
			}
		}
		catch (Throwable t)
		{
			throw new InventoryCollectorException(t);
		}
	}

	private List<InventoryNode> getReportInventoryTreeView(@N String filter) throws InventoryCollectorException
	{
		try
		{
			// The root is only a holder: callers receive its children list, never the root itself.
			InventoryNode rootNode = new InventoryNodeImpl().setChildren(new ArrayList<>(5));

			List<MonitoringReportGroup> mGroups = gr.getAllSortedByName(MonitoringReportGroup.class);
			List<MonitoringReport> mReports = gr.getAllSortedByName(MonitoringReport.class);

			// Only reports are matched by name; groups stay unfiltered and are dropped later when
			// none of their reports survive.
			if (filter != null)
				mReports = filterByName(mReports, filter);

			List<InventoryNode> reportNodes = new ArrayList<>();
			for (MonitoringReport report : mReports)
			{
				InventoryNode reportNode = inventoryNodeService.create(report);
				reportNodes.add(reportNode);
			}

			// Ungrouped reports are added first, so they come before all group nodes in the
			// result, each kept in name order.
			for (InventoryNode report : reportNodes)
			{
				if (((MonitoringReportNodeDto) report).getGroupId() == null)
					rootNode.addChild(report);
			}

			List<InventoryNode> reportsInGroup = null;
			// Each group takes the reports whose groupId equals its id, compared by value with
			// equals. Example: reports A (group 4), B (no group) and C (group 4) with groups 4 and
			// 9 give root children B, then group 4 holding A and C, then group 9.
			for (MonitoringReportGroup group : mGroups)
			{
				reportsInGroup = new ArrayList<>();
				if (!reportNodes.isEmpty())
					reportsInGroup = reportNodes.stream().filter(item -> ((MonitoringReportNodeDto) item).getGroupId() != null
					        && ((MonitoringReportNodeDto) item).getGroupId().equals(group.getId())).collect(Collectors.toList());

				InventoryNode reportGroupNode = inventoryNodeService.create(group);
				if (!reportsInGroup.isEmpty())
					reportGroupNode.setChildren(reportsInGroup);

				// With a filter, a group appears only when it holds at least one matching report;
				// without one, empty groups are still listed.
				if (filter != null)
				{
					if (!reportGroupNode.getChildren().isEmpty())
						rootNode.addChild(reportGroupNode);
				}
				else
					rootNode.addChild(reportGroupNode);
			}

			return rootNode.getChildren();
		}
		catch (Throwable t)
		{
			throw new InventoryCollectorException(t);
		}
	}

	private List<InventoryNode> reportInventoryInfrastructure(@N String filter) throws InventoryCollectorException
	{
		try
		{
			// An empty filter string counts as unfiltered here, and this flag is what the context
			// receives.
			boolean isFiltered = (filter != null && !filter.isEmpty());
			InventoryNode root = new InventoryNodeImpl();
			root.setChildren(new ArrayList<>(5));
			InventoryCollectContext context = new InventoryCollectContext(root, inventoryNodeService, isFiltered, true, true);

			List<VirtualCenter> vcs = null;
			vcs = loadFilteredIf(VirtualCenter.class, filter);

			// filter on free versions
			vcs = vcs.stream().filter(item -> !VmwareUtils.hasEsxFreeLicense(item.getDiscoveryItem().getLicenseEditions())).collect(Collectors.toList());

			processNodes(vcs, context);

			// Standalone hosts are requested by passing the attribute virtualCenter with a null
			// value, then go through the same free-license exclusion as the vCenters.
			List<EsxHost> standaloneHosts = loadFilteredIf(EsxHost.class, filter, "virtualCenter", null);

			// filter on free versions
			standaloneHosts = standaloneHosts.stream().filter(item -> !VmwareUtils.hasEsxFreeLicense(item.getDiscoveryItem().getLicenseEditions())).collect(Collectors.toList());

			processNodes(standaloneHosts, context);

			// Sorting runs once, after both processNodes calls, so vCenter and standalone host
			// nodes are ordered together.
			InventoryCollectContext.sortContainerNodes(root.getChildren());

			return root.getChildren();
		}
		catch (Throwable t)
		{
			throw new InventoryCollectorException(t);
		}
	}

	private List<InventoryNode> reportInventoryHost(@N String filter) throws InventoryCollectorException
	{
		try
		{
			InventoryNode root = new InventoryNodeImpl();
			root.setChildren(new ArrayList<>(5));
			InventoryCollectContext context = new InventoryCollectContext(root, inventoryNodeService, true, true, true);

			// Only hosts whose ids the monitoring integration returns are loaded, through the id
			// attribute restriction, with the name filter passed along as well.
			List<Long> monitoredHostIds = vmwareMonitoringServiceIntegration.getMonitoredExsHostIds();

			List<EsxHost> esxHosts = loadFilteredIf(EsxHost.class, filter, "id", monitoredHostIds);

			processNodes(esxHosts, context);

			InventoryCollectContext.sortContainerNodes(root.getChildren());

			return root.getChildren();
		}
		catch (Throwable t)
		{
			throw new InventoryCollectorException(t);
		}
	}

	private List<InventoryNode> reportInventoryVm(@N String filter) throws InventoryCollectorException
	{
		try
		{
			InventoryNode root = new InventoryNodeImpl();
			root.setChildren(new ArrayList<>(5));
			InventoryCollectContext context = new InventoryCollectContext(root, inventoryNodeService, true, true, true);

			// Monitored objects are requested by the VM type value and checked again by source
			// type before their source ids become the id restriction for the VM load.
			List<MonitoringObject> monitoredVms = vmwareMonitoringServiceIntegration.getMonitoredObjects(VmwareConstants.TYPE.VM.getValue());
			List<Long> virtualMachineIds = monitoredVms.stream().filter(monitoringObject -> VmwareConstants.TYPE.VM.equals(monitoringObject.getSourceType())).map(MonitoringObject::getSourceId)
			        .collect(Collectors.toList());

			Collection<VirtualMachine> vms = loadFilteredIf(VirtualMachine.class, filter, "id", virtualMachineIds);

			for (VirtualMachine vm : vms)
			{
				// Templates are skipped, so a monitored template never appears in this view.
				if (vm.isVmTemplate())
					continue;
				// The parent node is fetched or created through the context, so VMs sharing a
				// parent end up under one node; the children list is created on first use because
				// a fresh node may have none.
				InventoryNode parentNode = context.getOrCreateNode((Identifiable) vm.getParent());
				InventoryNode vmNode = inventoryNodeService.create(vm);

				if (parentNode.getChildren() == null)
					parentNode.setChildren(new ArrayList<>(5));
				parentNode.addChild(vmNode);

			}

			InventoryCollectContext.sortContainerNodes(root.getChildren());

			return root.getChildren();
		}
		catch (Throwable t)
		{
			throw new InventoryCollectorException(t);
		}
	}

	private List<InventoryNode> reportInventoryDatastore(@N String filter) throws InventoryCollectorException
	{
		try
		{
			// isFiltered only chooses between the two branches below; in this view the context is
			// built with all flags true either way.
			boolean isFiltered = (filter != null && !filter.isEmpty());
			InventoryNode root = new InventoryNodeImpl();
			root.setChildren(new ArrayList<>(5));
			InventoryCollectContext context = new InventoryCollectContext(root, inventoryNodeService, true, true, true);

			List<VirtualCenter> vcs = null;
			vcs = loadFilteredIf(VirtualCenter.class, filter);

			// filter on free versions
			vcs = vcs.stream().filter(item -> !VmwareUtils.hasEsxFreeLicense(item.getDiscoveryItem().getLicenseEditions())).collect(Collectors.toList());
			processNodes(vcs, context);

			List<Datacenter> nonHaDatacenters = null;
			List<Datacenter> datacenters = loadFilteredIf(Datacenter.class, filter);
			// Datacenters with a vCenter get regular nodes through processNodes; those without one
			// are handled through the shared haDcFolder.
			nonHaDatacenters = datacenters.stream().filter(item -> item.getVirtualCenter() != null).collect(Collectors.toList());
			processNodes(nonHaDatacenters, context);

			// Single container shared by every datacenter without a vCenter, given identifier -2
			// by create(null); it is attached to the root only if something lands in it.
			VmwareNodeDto haDcFolder = create((Datacenter) null);
			haDcFolder.setChildren(new ArrayList<>(5));

			// Unfiltered branch: every datacenter is walked, and its datastore clusters and
			// non-clustered datastores are fetched by the datacenter attribute, the latter also
			// with datastoreCluster null.
			if (!isFiltered)
			{
				for (Datacenter dc : datacenters)
				{
					boolean isHaDc = dc.getVirtualCenter() == null;
					// No node is looked up for a datacenter without a vCenter, since its contents
					// go to haDcFolder instead.
					InventoryNode dcNode = isHaDc ? null : context.getOrCreateNode(dc);

					VmwareNodeDto dcFolder = create(dc);
					dcFolder.setChildren(new ArrayList<>(5));

					// hasNormal turns true as soon as one datastore cluster or one non-clustered
					// datastore of this datacenter reports a normal condition; each loop stops at
					// the first hit.
					boolean hasNormal = false;
					List<DatastoreCluster> datastoreClusters = gr.getMultipleByAttribute(DatastoreCluster.class, null, "datacenter", dc);
					for (DatastoreCluster datastoreCluster : datastoreClusters)
					{
						if (datastoreCluster.getCondition().isNormal())
						{
							hasNormal = true;
							break;
						}
					}

					if (!datastoreClusters.isEmpty())
					{
						if (isHaDc)
							appendTo(haDcFolder, datastoreClusters);
						else
							appendTo(dcFolder, datastoreClusters);
					}

					List<Datastore> nonClusterDss = gr.getMultipleByAttribute(Datastore.class, null, "datacenter", dc, "datastoreCluster", null);
					for (Datastore ds : nonClusterDss)
					{
						if (ds.getCondition().isNormal())
						{
							hasNormal = true;
							break;
						}
					}

					// When nothing is normal the folder is marked inaccessible; on the shared
					// folder the flag, once cleared by any datacenter without a vCenter, is not
					// set back in this method.
					if (!hasNormal)
					{
						if (isHaDc)
							haDcFolder.setAccessible(false);
						else
							dcFolder.setAccessible(false);
					}

					if (!nonClusterDss.isEmpty())
					{
						if (isHaDc)
							appendTo(haDcFolder, nonClusterDss);
						else
							appendTo(dcFolder, nonClusterDss);
					}

					// A datacenter folder is attached only when it received children and the
					// datacenter has a node, which leaves out datacenters without a vCenter.
					if (!dcFolder.getChildren().isEmpty() && dcNode != null)
						dcNode.addChild(dcFolder);

				}
			}
			else
			{
				// Filtered branch: start from the datastores matching the filter and derive the
				// datacenters to show from them.
				Collection<Datastore> datastores = loadFilteredIf(Datastore.class, filter);

				// filter on free versions
				datastores = datastores.stream().filter(item -> !VmwareUtils.hasEsxFreeLicense(item.getDiscoveryItem().getLicenseEditions())).collect(Collectors.toList());

				// parent folder collect
				List<Long> dcIds = datastores.stream().filter(it -> it.getDatacenter() != null).map(it -> it.getDatacenter().getId()).distinct().collect(Collectors.toList());
				// Distinct datacenter ids of the matching datastores; for example, datastores in
				// datacenters 7, 7 and 9 give [7, 9]. They are loaded with a null filter, so a
				// datacenter is kept even when its own name does not match.
				datacenters = loadFilteredIf(Datacenter.class, null, "id", dcIds);

				// The datacenter of each matching datastore cluster is added when no listed
				// datacenter has the same id, so a cluster match alone can bring its datacenter
				// in.
				List<DatastoreCluster> dscFilters = loadFilteredIf(DatastoreCluster.class, filter);
				for (DatastoreCluster dsc : dscFilters)
				{
					boolean existed = false;
					for (Datacenter dc : datacenters)
					{
						if (dsc.getDatacenter().getId().equals(dc.getId()))
						{
							existed = true;
							break;
						}

					}
					if (!existed)
						datacenters.add(dsc.getDatacenter());
				}

				nonHaDatacenters = datacenters.stream().filter(item -> item.getVirtualCenter() != null).collect(Collectors.toList());
				processNodes(nonHaDatacenters, context);

				for (Datacenter dc : datacenters)
				{
					boolean isHaDc = dc.getVirtualCenter() == null;
					InventoryNode parentNode = isHaDc ? null : context.getOrCreateNode(dc);

					VmwareNodeDto dcFolder = create(dc);
					dcFolder.setChildren(new ArrayList<>(5));

					boolean hasNormal = false;
					// Clusters are loaded per datacenter with the same name filter.
					List<DatastoreCluster> datastoreClusters = loadFilteredIf(DatastoreCluster.class, filter, "datacenter", dc);
					for (DatastoreCluster datastoreCluster : datastoreClusters)
					{
						if (datastoreCluster.getCondition().isNormal())
						{
							hasNormal = true;
							break;
						}
					}

					if (!datastoreClusters.isEmpty())
					{
						if (isHaDc)
						{
							// firstNew marks where this datacenter's clusters start in the shared
							// folder, so datastores are attached only to the nodes just appended
							// and never again to clusters of an earlier datacenter. Example: 2
							// existing children and 3 new clusters give subList(2, 5).
							int firstNew = haDcFolder.getChildren().size();
							appendTo(haDcFolder, datastoreClusters);
							for (InventoryNode dto : haDcFolder.getChildren().subList(firstNew, haDcFolder.getChildren().size()))
							{
								for (Datastore ds : datastores)
								{
									// A datastore goes under the cluster node whose identifier
									// equals its cluster id; only datastores from the filtered
									// list are considered.
									if (ds.getDatastoreCluster() != null && dto.getIdentifier() == ds.getDatastoreCluster().getId().longValue())
									{
										InventoryNode datastoreNode = inventoryNodeService.create(ds);
										dto.addChild(datastoreNode);
									}
								}
							}
						}

						else
						{
							appendTo(dcFolder, datastoreClusters);
							// dcFolder was created empty for this datacenter, so its children here
							// are exactly the clusters just appended.
							for (InventoryNode dto : dcFolder.getChildren())
							{
								for (Datastore ds : datastores)
								{
									if (ds.getDatastoreCluster() != null && dto.getIdentifier() == ds.getDatastoreCluster().getId().longValue())
									{
										InventoryNode datastoreNode = inventoryNodeService.create(ds);
										dto.addChild(datastoreNode);
									}
								}
							}
						}
					}

					// The fallback check looks at the matched datastores of this datacenter.
					if (!hasNormal)
					{
						for (Datastore ds : datastores)
						{
							if (ds.getDatacenter() != null && ds.getDatacenter().getId().equals(dc.getId()) && ds.getCondition().isNormal())
							{
								hasNormal = true;
								break;
							}
						}

						// The folder is marked inaccessible only when neither a loaded cluster nor
						// a matched datastore of this datacenter is normal.
						if (!hasNormal)
						{
							if (isHaDc)
								haDcFolder.setAccessible(false);
							else
								dcFolder.setAccessible(false);
						}
					}
					// Matched datastores of this datacenter that belong to no cluster are appended
					// after the cluster nodes.
					List<Datastore> dss = datastores.stream().filter(it -> it.getDatacenter() != null && it.getDatacenter().getId().equals(dc.getId()) && it.getDatastoreCluster() == null)
					        .collect(Collectors.toList());

					if (!dss.isEmpty())
					{
						if (isHaDc)
							appendTo(haDcFolder, dss);
						else
							appendTo(dcFolder, dss);
					}

					if (!dcFolder.getChildren().isEmpty() && parentNode != null)
						parentNode.addChild(dcFolder);
				}
			}

			// The shared folder, when filled, sits directly under the root rather than under any
			// datacenter node.
			if (!haDcFolder.getChildren().isEmpty())
				root.addChild(haDcFolder);

			InventoryCollectContext.sortContainerNodes(root.getChildren());

			return root.getChildren();
		}
		catch (Throwable t)
		{
			throw new InventoryCollectorException(t);
		}
	}

	private List<InventoryNode> reportInventoryProtection(@N String filter) throws InventoryCollectorException
	{
		try
		{
			// Unlike the datastore view, here the filter flag is also what the context receives,
			// and the context's last flag is false.
			boolean isFiltered = (filter != null && !filter.isEmpty());
			InventoryNode root = new InventoryNodeImpl();
			root.setChildren(new ArrayList<>(5));
			InventoryCollectContext context = new InventoryCollectContext(root, inventoryNodeService, isFiltered, true, false);

			List<VirtualCenter> vcs = null;
			List<Datacenter> datacenters = null;
			List<Datacenter> nonHaDatacenters = null;
			List<Folder> folders = null;
			List<Cluster> clusters = null;
			List<EsxHost> esxHosts = null;

			// filter on free versions
			vcs = loadFilteredIf(VirtualCenter.class, filter);
			vcs = vcs.stream().filter(item -> !VmwareUtils.hasEsxFreeLicense(item.getDiscoveryItem().getLicenseEditions())).collect(Collectors.toList());

			processNodes(vcs, context);

			// filter on free versions
			esxHosts = loadFilteredIf(EsxHost.class, filter);
			// Hosts are screened with isFreeEsx rather than the license editions used for the
			// other types.
			esxHosts = esxHosts.stream().filter(item -> !item.isFreeEsx()).collect(Collectors.toList());

			// Nodes are processed in the order vCenters, clusters, hosts, folders, then resource
			// pools.
			clusters = loadFilteredIf(Cluster.class, filter);
			processNodes(clusters, context);

			processNodes(esxHosts, context);

			folders = loadFilteredIf(Folder.class, filter);

			Collection<ResourcePool> rpools = null;
			// Resource pools are searched by partial name when filtered and all loaded otherwise;
			// the null check covers both results before the free-license exclusion.
			if (isFiltered)
				rpools = gr.searchByPartialName(ResourcePool.class, filter);
			else
				rpools = gr.getAll(ResourcePool.class);
			if (rpools != null)
				rpools = rpools.stream().filter(item -> !VmwareUtils.hasEsxFreeLicense(item.getDiscoveryItem().getLicenseEditions())).collect(Collectors.toList());

			// Folders of the VM_FOLDER type are excluded before the remaining folders are
			// processed.
			excludeFolders(folders, CollectionUtils.set(VmwareConstants.EXCLUDED_FOLDER_TYPE.VM_FOLDER.name()));
			processNodes(folders, context);

			if (rpools != null)
				processNodes(rpools, context);

			VmwareNodeDto haDcFolder = create((Datacenter) null);
			haDcFolder.setChildren(new ArrayList<>(5));

			if (isFiltered)
			{
				// VMs are added only when filtered, loaded with isTemplate false; an unfiltered
				// protection view stops at resource pools.
				Collection<VirtualMachine> vms = loadFilteredIf(VirtualMachine.class, filter, "isTemplate", false);

				// filter on free versions
				for (VirtualMachine vm : vms)
				{
					if (!VmwareUtils.hasEsxFreeLicense(vm.getDiscoveryItem().getLicenseEditions()))
					{
						// Each VM without a free license goes under its parent's node, with the
						// children list created on first use.
						InventoryNode parentNode = context.getOrCreateNode((Identifiable) vm.getParent());
						InventoryNode vmNode = inventoryNodeService.create(vm);

						if (parentNode.getChildren() == null)
							parentNode.setChildren(new ArrayList<>(5));
						parentNode.addChild(vmNode);
					}

				}
			}

			if (!haDcFolder.getChildren().isEmpty())
				root.addChild(haDcFolder);

			InventoryCollectContext.sortContainerNodes(root.getChildren());

			return root.getChildren();
		}
		catch (Throwable t)
		{
			throw new InventoryCollectorException(t);
		}
	}

	/**
	 * Builds a datastore container node for dc, using -2 as identifier when dc is null. The vid
	 * joins the type name and the id, e.g. VMWARE_DATASTORE_DC_CONTAINER-12 for datacenter 12 or
	 * VMWARE_DATASTORE_DC_CONTAINER--2 for null. Every container starts accessible and carries a
	 * localized title.
	 */
	public VmwareNodeDto create(@N Datacenter dc)
	{
		VmwareNodeDto defaultNodeDto = new VmwareNodeDto();
		long id = dc != null ? dc.getId() : -2;
		defaultNodeDto.setIdentifier(id)
		        .setVid(ApiConstants.VMWARE_TYPE.VMWARE_DATASTORE_DC_CONTAINER.name() + "-" + id)
		        .setName(Lang.get("monitoring.inventory.vmware.datastores.node.title"))
		        .setAccessible(true).setType(ApiConstants.VMWARE_TYPE.VMWARE_DATASTORE_DC_CONTAINER.toString());
		return defaultNodeDto;
	}

	/**
	 * Case-insensitive substring match on the name that keeps the input order; e.g. filter "dai"
	 * keeps "Daily CPU". The initial capacity is 3 plus half the input size, 8 for 10 items.
	 */
	private <T extends Identifiable> List<T> filterByName(List<T> list, String filter)
	{
		List<T> validList = new ArrayList<>(3 + list.size() / 2);
		for (T item : list)
		{
			if (item.getName().toLowerCase().contains(filter.toLowerCase()))
				validList.add(item);
		}
		return validList;
	}

	/**
	 * Answers a child listing for one node. On each call the whole unfiltered host or VM view is
	 * rebuilt, each top-level node is searched for the requested id and type, and the results from
	 * all top-level nodes are concatenated. Other view types fail as in run, wrapped in
	 * InventoryCollectorException.
	 */
	public List<InventoryNode> list(ListInventoryRequest request) throws InventoryCollectorException
	{
		try
		{
			switch (request.getViewType())
			{
			case MONITORING_REPORT_INVENTORY_VMWARE_ESX:
				final List<InventoryNode> hostNodes = reportInventoryHost(null);
				List<InventoryNode> hChildNodes = new ArrayList<>();
				for (InventoryNode node : hostNodes)
				{
					hChildNodes.addAll(getChildNodes(node, request.getNodeId(), request.getNodeType()));
				}
				return hChildNodes;

			case MONITORING_REPORT_INVENTORY_VM:
				final List<InventoryNode> vmnodes = reportInventoryVm(null);
				List<InventoryNode> vmChildNodes = new ArrayList<>();
				for (InventoryNode node : vmnodes)
				{
					vmChildNodes.addAll(getChildNodes(node, request.getNodeId(), request.getNodeType()));
				}
				return vmChildNodes;
			default:
				throw new FeatureNotSupportedException("Feature not supported: " + request.getViewType());
			}
		}
		catch (Throwable t)
		{
			throw new InventoryCollectorException(t);
		}
	}

	/**
	 * Depth-first search that returns the children of the first node whose identifier and type
	 * both match. A match whose children list is empty gives the same empty result as no match, so
	 * the search goes on to later siblings. nodeId must be non-null because it is unboxed for the
	 * comparison.
	 */
	private List<InventoryNode> getChildNodes(InventoryNode node, Long nodeId, String nodeType)
	{
		if (node.getIdentifier() == nodeId.longValue() && node.getType().equals(nodeType))
		{
			return node.getChildren();
		}
		else
		{
			if (node.getChildren() == null || node.getChildren().isEmpty())
				return Collections.EMPTY_LIST;
			else
			{
				for (InventoryNode childnode : node.getChildren())
				{
					List<InventoryNode> chillnodes = getChildNodes(childnode, nodeId, nodeType);
					if (!chillnodes.isEmpty())
					{
						return chillnodes;
					}
				}
				return Collections.EMPTY_LIST;
			}
		}
	}

}
