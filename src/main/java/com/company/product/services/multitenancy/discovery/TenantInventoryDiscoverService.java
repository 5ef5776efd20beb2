/*
 * Coordinates tenant inventory work between tenants and per-hypervisor discovery integrations.
 * Each public method resolves a HypervisorTenantDiscoveryIntegration for a hypervisor type through
 * the integration locator and delegates to it. Failures are either wrapped in
 * HypervisorDiscoveryServiceException or only logged through the alerter. Some calls run once per
 * tenant inside RunAsClosure.runAsSystem, and others are queued as background tasks that run as
 * the master system. A tenant's assigned nodes are stored as JSON on its TenantInventoryReference,
 * keyed by hypervisor type string, and several methods parse that JSON back to find which tenants
 * or vids are involved.
 */
package com.company.product.services.multitenancy.discovery;

import com.company.product.api.services.multitenancy.dto.TenantInventoryDto;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.state.Alert;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.tenant.ChangeStateForLocalDIsRequest;
import com.company.product.services.hypervisor.core.call.tenant.RefreshInventoryTenantsRequest;
import com.company.product.services.hypervisor.core.call.tenant.RefreshVirtualMachineTenantRequest;
import com.company.product.services.hypervisor.core.call.tenant.RefreshVirtualMachinesTenantRequest;
import com.company.product.services.hypervisor.core.call.tenant.RemoveDiOutOfLocalTenantRequest;
import com.company.product.services.hypervisor.core.integration.HypervisorTenantDiscoveryIntegration;
import com.company.product.services.hypervisor.core.integration.NodeUtils;
import com.company.product.services.hypervisor.interfaces.AssignedDiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.VirtualCluster;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.call.CreateVirtualMachineForMasterRequest;
import com.company.product.services.multitenancy.core.call.InventoryTenantDiscoveryRequest;
import com.company.product.services.multitenancy.core.call.RefreshInventoryTenantRequest;
import com.company.product.services.multitenancy.core.call.RemoveVirtualMachineInMasterRequest;
import com.company.product.services.multitenancy.core.call.UpdateAssignedVidRequest;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.multitenancy.discovery.call.AssignInventoryTenantRequest;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.tenant.model.TenantInventoryReference;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Holds no mutable state of its own; every field is an injected collaborator, so the methods
 * depend only on their arguments and on those services.
 */
@Service
public class TenantInventoryDiscoverService {
	/**
	 * Every log message and error in this class goes through this tenant-discovery alerter.
	 */
	@Autowired
	@Qualifier("AlerterTenantDiscovery")
	private Alerter alerter;
	@Autowired
	private TaskExecutorService taskExecutorService;
	@Autowired
	private GenericResolver gr;
	@Autowired
	private IntegrationLocatorService integrationLocatorService;
	@Autowired
	private MultitenancyInfoService multitenancyInfoService;
	@Autowired
	private TenantService tenantService;

	/**
	 * For each requested hypervisor type that has an integration, passes the filtered new nodes
	 * and the previously stored nodes to the integration, then saves the whole node map as the
	 * tenant's JSON. Any Throwable is logged as a failed assignment and rethrown wrapped.
	 */
	public void assignInventories(AssignInventoryTenantRequest request) throws HypervisorDiscoveryServiceException {
		try {
			// An empty string stands in when the tenant has no reference, so the start log still
			// gets a value.
			String oldInventories = "";
			if (request.getTenant().getTenantInventoryReference() != null) {
				oldInventories = request.getTenant().getTenantInventoryReference().getJsonInventories();
			}
			alerter.l7info("services.mt.assign.inventory.start", request.getTenant().getUuid(), StringUtils.toStringInline(oldInventories), request.getTenantInventory());
			Set<String> hvTypes = request.getHvTypes();
			Tenant tenant = request.getTenant();
			TenantInventoryDto tenantInventory = request.getTenantInventory();
			for (String hvType : hvTypes) {
				HypervisorTenantDiscoveryIntegration integration = getIntegration(hvType);
				if (integration == null) {
					continue;
				}
				List nodes = tenantInventory.getNodes().get(hvType);
				List processNodes = integration.filterNodes(nodes);
				// Parsed before the save below, so it still holds the previous assignment; the
				// map's keys are the same hypervisor type strings as hvType.
				LinkedTreeMap map = (tenant.getTenantInventoryReference() != null && tenant.getTenantInventoryReference().getJsonInventories() != null) ? SerializationUtils.getSharedGsonInstance().fromJson(tenant.getTenantInventoryReference().getJsonInventories(), LinkedTreeMap.class) : null;
				// oldDiscoverNodes is null when the tenant has no stored JSON or no entry for this
				// type. refreshFromMaster is false because the nodes come from the request, not
				// from a master refresh.
				integration.assignInventoryToLocalTenant(new InventoryTenantDiscoveryRequest().setDiscoverNodes(processNodes).setOldDiscoverNodes((map != null && map.get(hvType) != null) ? (List) map.get(hvType) : null).setRefreshFromMaster(false).setTenantUuid(tenant.getUuid()));
				// Writes back the unfiltered list read above, so the saved JSON keeps the
				// requested nodes rather than processNodes; the filtered list is used only for the
				// integration call.
				tenantInventory.getNodes().put(hvType, nodes);
			}
			// Requires the tenant to already have a reference: a null one throws here and is
			// reported by the catch below as a failed assignment. Types skipped for lack of an
			// integration are still saved in the JSON.
			TenantInventoryReference tenantInventoryReference = tenant.getTenantInventoryReference();
			tenantInventoryReference.setJsonInventories(SerializationUtils.getSharedGsonInstance().toJson(tenantInventory.getNodes())).setUpdated(new DateTime());
			gr.save(tenantInventoryReference);
			alerter.l7info("services.mt.assign.inventory.finished", request.getTenant().getUuid(), StringUtils.toStringInline(tenantInventoryReference.getJsonInventories()));
		} catch (Throwable t) {
			alerter.l7info("services.mt.assign.inventory.failed", request.getTenant().getUuid());
			alerter.error(t);
			throw new HypervisorDiscoveryServiceException(t);
		}
	}

	/**
	 * Applies a state change from the master item to its local copy in every enabled local tenant.
	 * A failure in one tenant is logged and the loop goes on, so the method never throws.
	 */
	public void changeStateForDIsInTenant(ChangeStateForLocalDIsRequest request) {
		Set<String> tenantUuids = multitenancyInfoService.getEnabledLocalTenants().keySet();
		// The type is resolved from the vid once, and its entity class selects which table each
		// tenant is queried in.
		TypeInfo typeInfoFromVid = InventoryTypeService.getTypeInfoFromVid(request.getDiscoverItemVid());
		for (String tenantUuid : tenantUuids) {
			try {
				new RunAsClosure() {
					@Override
					public <T> T execute() {
						// Local copy of the item is found by the vid it has in the master tenant
						Object discoveryItem = gr.getSingleByAttribute(typeInfoFromVid.getClazz(), null, new Object[]{"masterTenantVid", request.getDiscoverItemVid()});
						// instanceof is also false for null, so a tenant that holds no local copy
						// is silently skipped.
						if (discoveryItem instanceof AssignedDiscoveryItem) {
							// Each tenant gets its own new Alert built from the request's fields;
							// the alert is null when the request carries none.
							Alert alert = request.getAlert() != null ? new Alert(request.getAlert().getErrorCode(), request.getAlert().getTitle(), request.getAlert().getDescription()) : null;
							((AssignedDiscoveryItem) discoveryItem).changeState(request.isRefresh(), request.isRefreshFailed(), alert);
							gr.save(discoveryItem);
						}
						return null;
					}
				}.runAsSystem(tenantUuid);
			} catch (Throwable t) {
				alerter.l7error("services.mt.change.state.local.tenant.di.error", request.getDiscoverItemVid(), tenantUuid);
				alerter.error(t);
			}
		}
	}

	/**
	 * Refreshes one item in a single tenant when a tenant uuid is given, otherwise in all enabled
	 * local tenants. Errors inside the per-tenant loop are logged and skipped; errors before it
	 * are logged and rethrown wrapped.
	 */
	public void refreshTenantInventory(RefreshInventoryTenantsRequest request) throws HypervisorDiscoveryServiceException {
		try {
			Set<String> tenantUuids;
			if (org.apache.commons.lang3.StringUtils.isNotEmpty(request.getTenantUuid())) {
				tenantUuids = new HashSet<>(1);
				tenantUuids.add(request.getTenantUuid());
			} else {
				tenantUuids = multitenancyInfoService.getEnabledLocalTenants().keySet();
			}
			TypeInfo typeInfoFromVid = InventoryTypeService.getTypeInfoFromVid(request.getDiscoverItemVid());
			// The integration is chosen by the hypervisor type encoded in the item's vid and is
			// reused for every tenant.
			HypervisorTenantDiscoveryIntegration integration = getIntegration(typeInfoFromVid.getHvType());
			for (String tenantUuid : tenantUuids) {
				try {
					alerter.l7info("services.mt.refresh.di.at.tenant.start", request.getDiscoverItemVid(), tenantUuid);
					integration.refreshInventory(new RefreshInventoryTenantRequest().setTenantUuid(tenantUuid).setDiscoverItemMasterVid(request.getDiscoverItemVid()));
					alerter.l7info("services.mt.refresh.di.at.tenant.successfully", request.getDiscoverItemVid(), tenantUuid);
				} catch (Throwable t) {
					alerter.l7error("services.mt.refresh.di.at.tenant.error", request.getDiscoverItemVid(), tenantUuid);
					alerter.error(t);
				}
			}
		} catch (Throwable t) {
			alerter.l7error("services.mt.refresh.di.for.tenants.error", request.getDiscoverItemVid());
			throw new HypervisorDiscoveryServiceException(t);
		}
	}

	/**
	 * Delegates in one call; on failure the vids are joined with ", " for the error log before the
	 * exception is wrapped.
	 */
	public void refreshVms(RefreshVirtualMachinesTenantRequest request) throws HypervisorDiscoveryServiceException {
		try {
			HypervisorTenantDiscoveryIntegration integration = getIntegration(request.getHvType());
			integration.refreshVms(request.getMasterVidVms(), request.getTenantUuid());
		} catch (Throwable t) {
			alerter.l7error("services.mt.refresh.vms.in.master.error", String.join(", ", request.getMasterVidVms()), request.getTenantUuid());
			throw new HypervisorDiscoveryServiceException(t);
		}
	}

	/**
	 * Runs synchronously and returns the machine the integration created, logging start, success
	 * or error around the call.
	 */
	public VirtualMachine createVirtualMachineFromLocalToMaster(CreateVirtualMachineForMasterRequest request) throws HypervisorDiscoveryServiceException {
		try {
			alerter.l7info("services.mt.create.virtual.machine.in.master.start", request.getVmLocalId(), request.getTenantUuid());
			HypervisorTenantDiscoveryIntegration integration = getIntegration(request.getHvType());
			VirtualMachine virtualMachineFromLocalToMaster = integration.createVirtualMachineFromLocalToMaster(request);
			alerter.l7info("services.mt.create.virtual.machine.in.master.successfully", request.getVmLocalId(), request.getTenantUuid());
			return virtualMachineFromLocalToMaster;
		} catch (Throwable t) {
			alerter.l7error("services.mt.create.virtual.machine.in.master.error", request.getVmLocalId(), request.getTenantUuid());
			throw new HypervisorDiscoveryServiceException(t);
		}
	}

	/**
	 * Only resolving the integration and enqueueing happen on the caller's thread, so the thrown
	 * exception covers only those steps. The update itself runs later as the master system, and
	 * its errors are logged, never rethrown.
	 */
	public void updateAssignedVid(UpdateAssignedVidRequest request) throws HypervisorDiscoveryServiceException {
		try {
			final HypervisorTenantDiscoveryIntegration integration = getIntegration(request.getHvType());
			// The factory argument of the task closure is not used.
			enqueue("services.mt.create.virtual.machine.in.master.task.name", factory -> {
				try {
					new RunAsClosure() {
						@Override
						public <T> T execute() throws Exception {
							integration.updateAssignedVid(request);
							return null;
						}
					}.runAsMasterSystem();
				} catch (Throwable t) {
					alerter.error(t);
				}
			});
		} catch (Throwable t) {
			throw new HypervisorDiscoveryServiceException(t);
		}
	}

	/**
	 * Same queued pattern as updateAssignedVid: removal runs later as the master system, and a
	 * failure is logged with the vid and tenant uuid.
	 */
	public void removeVirtualMachineInMaster(RemoveVirtualMachineInMasterRequest request) throws HypervisorDiscoveryServiceException {
		try {
			final HypervisorTenantDiscoveryIntegration integration = getIntegration(request.getHvType());
			enqueue("services.mt.remove.virtual.machine.in.master.task.name", factory -> {
				try {
					new RunAsClosure() {
						@Override
						public <T> T execute() throws Exception {
							integration.removeVmOutOfMaster(request);
							return null;
						}
					}.runAsMasterSystem();
				} catch (Throwable t) {
					alerter.l7error("services.mt.remove.virtual.machine.in.master.error", request.getVid(), request.getTenantUuid());
					alerter.error(t);
				}
			});
		} catch (Throwable t) {
			throw new HypervisorDiscoveryServiceException(t);
		}
	}

	/**
	 * Wraps the single master vid in a one-element list and reuses the integration's batch
	 * refreshVms.
	 */
	public void refreshVm(RefreshVirtualMachineTenantRequest request) throws HypervisorDiscoveryServiceException {
		try {
			List<String> vids = new ArrayList<>(1);
			vids.add(request.getMasterVidVm());
			HypervisorTenantDiscoveryIntegration integration = getIntegration(request.getHvType());
			integration.refreshVms(vids, request.getTenantUuid());
		} catch (Throwable t) {
			alerter.l7error("services.mt.refresh.vm.error", request.getMasterVidVm());
			throw new HypervisorDiscoveryServiceException(t);
		}
	}

	/**
	 * Returns the tenants whose stored JSON contains this item, but only when multitenancy is on,
	 * the current tenant is the master, and the item's class implements CanAssignToTenant;
	 * otherwise the list is empty. Every tenant's JSON is parsed on each call, and any error is
	 * logged and yields an empty list.
	 */
	public List<Tenant> listTenantUsedDi(DiscoveryItem di) {
		if (MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant() && CanAssignToTenant.class.isAssignableFrom(di.getClass())) {
			try {
				TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(di);
				return tenantService.getAllTenant(false).stream().filter(tenant -> {
					LinkedTreeMap map = (tenant.getTenantInventoryReference() != null && tenant.getTenantInventoryReference().getJsonInventories() != null) ? SerializationUtils.getSharedGsonInstance().fromJson(tenant.getTenantInventoryReference().getJsonInventories(), LinkedTreeMap.class) : null;
					if (map != null) {
						// Looks up the entry under the item's hypervisor type as a string; when
						// the tenant has no entry for that type, null is passed to NodeUtils.
						List nodes = (map != null && map.get(typeInfo.getHvType().toString()) != null) ? (List) map.get(typeInfo.getHvType().toString()) : null;
						return NodeUtils.hasDiscoveryItem(nodes, InventoryTypeService.toVid(di));
					}
					return false;
				}).collect(Collectors.toList());
			} catch (Throwable t) {
				alerter.error(t);
				return new ArrayList<>();
			}
		}
		return new ArrayList<>();
	}

	/**
	 * Same scan as listTenantUsedDi, but it matches a cluster vid and hands the resolver to
	 * NodeUtils.hasClusterItem.
	 */
	public List<Tenant> listTenantUsedCluster(VirtualCluster virtualCluster) {
		if (MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant() && CanAssignToTenant.class.isAssignableFrom(virtualCluster.getClass())) {
			try {
				TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(virtualCluster);
				return tenantService.getAllTenant(false).stream().filter(tenant -> {
					LinkedTreeMap map = (tenant.getTenantInventoryReference() != null && tenant.getTenantInventoryReference().getJsonInventories() != null) ? SerializationUtils.getSharedGsonInstance().fromJson(tenant.getTenantInventoryReference().getJsonInventories(), LinkedTreeMap.class) : null;
					if (map != null) {
						List nodes = (map != null && map.get(typeInfo.getHvType().toString()) != null) ? (List) map.get(typeInfo.getHvType().toString()) : null;
						String clusterVid = InventoryTypeService.toVid(virtualCluster);
						return NodeUtils.hasClusterItem(nodes, clusterVid, gr);
					}
					return false;
				}).collect(Collectors.toList());
			} catch (Throwable t) {
				alerter.error(t);
				return new ArrayList<>();
			}
		}
		return new ArrayList<>();
	}

	/**
	 * Collects, across all hypervisor types, the vids the integrations report as in use for the
	 * tenant. Types with a null or empty list are skipped. The Set removes duplicates. On error it
	 * logs and returns what was gathered so far.
	 */
	public Set<String> getVmVidInUsedIn(Map<HvType, List<String>> map, String tenantUuid) {
		Set<String> objects = new HashSet<>();
		try {
			Set<HvType> hvTypes = map.keySet();
			for (HvType hvType : hvTypes) {
				if (CollectionUtils.isNotNullAndNotEmpty(map.get(hvType))) {
					HypervisorTenantDiscoveryIntegration integration = getIntegration(hvType);
					objects.addAll(integration.getVmVidInUsedIn(map.get(hvType), tenantUuid));
				}
			}
		} catch (Throwable t) {
			alerter.error(t);
		}
		return objects;
	}

	/**
	 * Same queued master-system pattern: the reference removal runs in the background, and its
	 * failure is logged with the vid and tenant uuid.
	 */
	public void removeDiReferenceOut(RemoveDiOutOfLocalTenantRequest request) throws HypervisorDiscoveryServiceException {
		try {
			final HypervisorTenantDiscoveryIntegration integration = getIntegration(request.getHvType());
			enqueue("services.mt.remove.di.out.of.task.name", factory -> {
				try {
					new RunAsClosure() {
						@Override
						public <T> T execute() throws Exception {
							integration.removeDiReferenceOutOf(request);
							return null;
						}
					}.runAsMasterSystem();
				} catch (Throwable t) {
					alerter.l7error("services.mt.remove.assigned.di.in.reference.error", request.getVid(), request.getTenantUuid());
					alerter.error(t);
				}
			});
		} catch (Throwable t) {
			throw new HypervisorDiscoveryServiceException(t);
		}
	}

	/**
	 * Extracts the leaf vids per hypervisor type from the tenant's stored JSON and asks the
	 * integrations which of them are in use. A null id leaves tenant null, so the next step throws
	 * and the caller receives HypervisorDiscoveryServiceException.
	 */
	public Set<String> getAssignedVmInUsed(Long id) throws HypervisorDiscoveryServiceException {
		try {
			Tenant tenant = id != null ? gr.get(Tenant.class, id) : null;
			Map<HvType, List<String>> map = new HashMap<>();
			if (tenant.getTenantInventoryReference() != null) {
				NodeUtils.extractLeafVids(map, SerializationUtils.getSharedGsonInstance().fromJson(tenant.getTenantInventoryReference().getJsonInventories(), Map.class));
				return getVmVidInUsedIn(map, tenant.getUuid());
			}
			// A tenant with no inventory reference has nothing assigned, so the result is an empty
			// set.
			return Collections.emptySet();
		} catch (Throwable t) {
			throw new HypervisorDiscoveryServiceException(t);
		}
	}

	/**
	 * Converts the type string to HvType through DtoHelperService before the lookup.
	 */
	private HypervisorTenantDiscoveryIntegration getIntegration(String hvType) {
		return getIntegration(DtoHelperService.convertTo(HvType.class, hvType));
	}

	private HypervisorTenantDiscoveryIntegration getIntegration(HvType hvType) {
		// Looks the integration up by type among those the locator registers. assignInventories
		// and updateInventories skip a null result; the other callers use it directly.
		return integrationLocatorService.getIntegrations(HypervisorTenantDiscoveryIntegration.class).get(hvType);
	}

	/**
	 * The task title is the localized text for the key, and the account info is created on the
	 * calling thread when the task is queued.
	 */
	private void enqueue(String taskNameKey, TaskClosure closure) {
		taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
	}

	/**
	 * Lets each requested type's integration update the tenant's inventories and skips types with
	 * no integration. Unlike assignInventories, it neither reads nor saves the stored JSON.
	 */
	public void updateInventories(AssignInventoryTenantRequest request) throws HypervisorDiscoveryServiceException {
		try {
			Set<String> hvTypes = request.getHvTypes();
			Tenant tenant = request.getTenant();
			for (String hvType : hvTypes) {
				HypervisorTenantDiscoveryIntegration integration = getIntegration(hvType);
				if (integration == null) {
					continue;
				}
				integration.updateInventories(tenant);
			}
		} catch (Throwable t) {
			throw new HypervisorDiscoveryServiceException(t);
		}
	}

	/**
	 * Calls every registered integration, whatever types the tenant uses. The first failure stops
	 * the loop and is rethrown wrapped, so later integrations are not called.
	 */
	public void updateInventoriesPatches(Tenant tenant) throws HypervisorDiscoveryServiceException {
		try {
			Collection<HypervisorTenantDiscoveryIntegration> integrations = integrationLocatorService.getIntegrations(HypervisorTenantDiscoveryIntegration.class).getIntegrations();
			for (HypervisorTenantDiscoveryIntegration integration : integrations) {
				integration.updateInventories(tenant);
			}
		} catch (Throwable t) {
			throw new HypervisorDiscoveryServiceException(t);
		}
	}

	/**
	 * Works like getAssignedVmInUsed but extracts container vids instead of leaf vids and returns
	 * pairs from the integrations. A null id fails the same way and is wrapped.
	 */
	public List<Pair<String, String>> getAssignedInventoryInUsedExcludeVm(Long id) throws HypervisorDiscoveryServiceException {
		try {
			Tenant tenant = id != null ? gr.get(Tenant.class, id) : null;
			Map<HvType, List<String>> map = new HashMap<>();
			if (tenant.getTenantInventoryReference() != null) {
				NodeUtils.extractContainerVids(map, SerializationUtils.getSharedGsonInstance().fromJson(tenant.getTenantInventoryReference().getJsonInventories(), Map.class));
				return getInventoryVidInUsedExcludeVm(map, tenant);
			}
			// Empty when the tenant has no inventory reference.
			return Collections.emptyList();
		} catch (Throwable t) {
			throw new HypervisorDiscoveryServiceException(t);
		}
	}

	/**
	 * Gathers each non-empty type's pairs into one list. Unlike getVmVidInUsedIn, duplicates are
	 * kept. On error it logs and returns the pairs collected so far.
	 */
	public List<Pair<String, String>> getInventoryVidInUsedExcludeVm(Map<HvType, List<String>> map, Tenant tenant) {
		List<Pair<String, String>> objects = new ArrayList<>();
		try {
			Set<HvType> hvTypes = map.keySet();
			for (HvType hvType : hvTypes) {
				if (CollectionUtils.isNotNullAndNotEmpty(map.get(hvType))) {
					HypervisorTenantDiscoveryIntegration integration = getIntegration(hvType);
					objects.addAll(integration.getInventoryVidInUsedExcludeVm(map.get(hvType), tenant));
				}
			}
		} catch (Throwable t) {
			alerter.error(t);
		}
		return objects;
	}
}
