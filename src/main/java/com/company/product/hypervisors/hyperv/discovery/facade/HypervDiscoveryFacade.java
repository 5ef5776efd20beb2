/*
 * Serves the remote Hyper-V discovery API: it lists and fetches discovery items, marks one as
 * viewed, and creates, updates and rolls items back. Every public method wraps any failure in a
 * HypervDiscoveryException. Reads load entities through GenericResolver and turn them into DTOs
 * with the Hyper-V InventoryCollector. Writes build a service request, hand it to
 * HypervDiscoveryService, and then, for create and some updates, queue a refresh. Lookups by id or
 * vid go through getDi, which checks the type and that the item exists, and for writes also checks
 * the preventModification flag.
 */
package com.company.product.hypervisors.hyperv.discovery.facade;

import com.company.product.api.hypervisors.hyperv.discovery.HypervDiscovery;
import com.company.product.api.hypervisors.hyperv.discovery.HypervDiscoveryException;
import com.company.product.api.hypervisors.hyperv.discovery.dto.CreateHypervDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.hyperv.discovery.dto.GetHypervDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.hyperv.discovery.dto.HypervDiscoveryItemDto;
import com.company.product.api.hypervisors.hyperv.discovery.dto.UpdateHypervDiscoveryItemRequestDto;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.HypervDiscoveryService;
import com.company.product.hypervisors.hyperv.discovery.core.call.CreateHypervDiscoveryItemRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.UpdateHypervDiscoveryItemRequest;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.services.HypervDiscoveryItemService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.integration.InventoryCollector;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(HypervDiscovery.class)
public class HypervDiscoveryFacade implements HypervDiscovery{

	@Autowired
	private HypervDiscoveryService hypervDiscoveryService;

	@Autowired
	private HypervDiscoveryItemService hypervDiscoveryItemService;

	@Autowired
	private GenericResolver gr;

	@Autowired
	private IntegrationLocatorService integrationLocatorService;

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_VIEW_HYPERV_DI")
	public GetHypervDiscoveryItemStatesResponseDto getDiscoveryItems() throws HypervDiscoveryException {
		try {
			// The entities loaded here only set the initial capacity of dtoList; the DTOs
			// themselves come from the separate iterateAll pass below.
			List<HypervDiscoveryItem> items = gr.getAll(HypervDiscoveryItem.class);

			List<HypervDiscoveryItemDto> dtoList = new ArrayList<>(items.size());
			// The lambda cannot throw checked exceptions, so conversion failures are wrapped in a
			// RuntimeException. The outer catch then wraps that again, so the cause arrives nested
			// two levels deep.
			gr.iterateAll(HypervDiscoveryItem.class, item -> {
				try {
					// The cast assumes the Hyper-V collector returns a HypervDiscoveryItemDto. Any
					// other type raises a ClassCastException, which the surrounding catches wrap.
					dtoList.add((HypervDiscoveryItemDto)(getHypervInvetoryCollector().convertToDIDto(item)));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});

			return new GetHypervDiscoveryItemStatesResponseDto().setItems(dtoList);
		} catch (Throwable t) {
			throw new HypervDiscoveryException(t);
		}
	}
	
	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_VIEW_HYPERV_DI")
	public HypervDiscoveryItemDto getDiscoveryItem(Long id) throws HypervDiscoveryException {
		try {
			// Reads pass false, so an item flagged preventModification can still be fetched here.
			HypervDiscoveryItem di = getDi(id, false);
			return (HypervDiscoveryItemDto)(getHypervInvetoryCollector().convertToDIDto(di));
		} catch (Throwable t) {
			throw new HypervDiscoveryException(t);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_VIEW_HYPERV_DI")
	public void updateLastViewed(Long id) throws HypervDiscoveryException {
		try {
			// The numeric id goes straight to the item service without getDi, so no type check or
			// preventModification check is applied here.
			hypervDiscoveryItemService.updateLastViewed(id);
		} catch (Exception e) {
			throw new HypervDiscoveryException(e);
		}
	}


	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_MANAGE_HYPERV_DI")
	@Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_HYPER_V, value = true)
	public Long create(CreateHypervDiscoveryItemRequestDto request) throws HypervDiscoveryException {
		try {

			// Copies the DTO fields into the service request. Only the type needs converting, from
			// the API enum to HypervDiscoveryItem.TYPE.
			CreateHypervDiscoveryItemRequest serviceRequest = new CreateHypervDiscoveryItemRequest()
					.setName(request.getName())
					.setType(DtoHelperService.convertTo(HypervDiscoveryItem.TYPE.class, request.getType()))
					.setHost(request.getHost())
					.setUsername(request.getUsername())
					.setPassword(request.getPassword())
					.setPort(request.getPort())
					.setSkipHttpsListenerConfig(request.getSkipHttpsListenerConfig())
					.setProxyTransporterVid(request.getProxyTransporterVid());
			HypervDiscoveryItem di = hypervDiscoveryService.create(serviceRequest);
			// The refresh runs only after create returns. If the refresh throws, the caller gets
			// an exception instead of the id, even though the item has already been created.
			refreshAfterChange(di);
			return di.getId();
		} catch (Throwable t) {
			throw new HypervDiscoveryException(t);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_MANAGE_HYPERV_DI")
	@Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_HYPER_V, value = true)
	public void update(UpdateHypervDiscoveryItemRequestDto request) throws HypervDiscoveryException {
		try {
			// Passing true makes getDi reject items flagged preventModification before any field
			// is touched.
			HypervDiscoveryItem di = getDi(request.getVid(), true);
			// Captured before the update call, so the refresh decision below uses the flag as it
			// stood on the loaded item.
			boolean confirmToProceed = di.getConfirmToProceed();
			// A password equal to this placeholder literal is replaced with null before it is
			// copied into the service request.
			if("$FAKE_PASSWORD$".equals(request.getPassword())){
				request.setPassword(null);
			}
			// The two capability flags are written directly onto the loaded entity rather than
			// carried in the service request.
			di.setAllowRepositoryManagementCapability(request.getAllowRepositoryManagementCapability());
			di.setAllowVmwarevsphereCapability(request.getAllowVmwarevSphereCapability());
			UpdateHypervDiscoveryItemRequest serviceRequest = (UpdateHypervDiscoveryItemRequest) new UpdateHypervDiscoveryItemRequest()
						.setDiscoveryItem(di)
						.setConfirmed(request.getConfirmed())
						.setName(request.getName())
						.setHost(request.getHost())
						.setUsername(request.getUsername())
						.setPassword(request.getPassword())
						.setPort(request.getPort())
					.setSkipHttpsListenerConfig(request.getSkipHttpsListenerConfig())
					.setProxyTransporterVid(request.getProxyTransporterVid());
				// The type is forwarded only while the item's change status reports a pending
				// create; otherwise the request carries no type.
				if(di.getStateInfo().getChangeStatus().createIsPending()){
					serviceRequest.setType(DtoHelperService.convertTo(HypervDiscoveryItem.TYPE.class, request.getType()));
				}
				// di is replaced with the item the update returns, so the hasChanges check below
				// reads the state after the update.
				di = hypervDiscoveryService.update(serviceRequest);
			// A refresh is queued if changes are pending afterwards or the item had
			// confirmToProceed set beforehand. With no changes and the flag false, nothing is
			// refreshed.
			if(di.getStateInfo().getChangeStatus().hasChanges() || confirmToProceed){
				refreshAfterChange(di);
			}
		} catch (Throwable t) {
			throw new HypervDiscoveryException(t);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_MANAGE_HYPERV_DI")
	@Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_HYPER_V, value = true)
	public void rollback(String vid) throws HypervDiscoveryException {
		try {
			HypervDiscoveryItem di = getDi(vid, true);
			hypervDiscoveryService.rollback(di);
		} catch (Throwable t) {
			throw new HypervDiscoveryException(t);
		}
	}

	private HypervDiscoveryItem getDi(Long id, boolean checkPreventModification) throws HypervDiscoveryException {
		// Builds the vid from the Hyper-V discovery item type and the numeric id, so both
		// overloads share one validation path.
		return getDi(InventoryTypeService.toVid(HypervConstants.TYPE.HYPERV_DISCOVERY_ITEM, id), checkPreventModification);
	}

	private HypervDiscoveryItem getDi(String vid, boolean checkPreventModification) throws HypervDiscoveryException {
		try {
			// A vid of any other inventory type is rejected before the resolver is queried.
			if (!InventoryUtils.is(HypervConstants.TYPE.HYPERV_DISCOVERY_ITEM, vid)) {
				throw new HypervDiscoveryException(Lang.get("common.error.invalid.type"));
			}
			HypervDiscoveryItem di = (HypervDiscoveryItem) InventoryUtils.get(gr, vid);
			// A missing item fails here with the message key common.no.item instead of returning
			// null.
			ValidationUtils.assertNotNull(di, "common.no.item");
			if (checkPreventModification && di.getPreventModification()) {
				throw new HypervDiscoveryException(Lang.get("common.prevent.modification"));
			}
			return di;
		} catch (Exception e) {
			throw new HypervDiscoveryException(e);
		}
	}
	
	private void refreshAfterChange(HypervDiscoveryItem di) throws HypervDiscoveryServiceException {
		// The refresh request is marked async and names ALERT as its preferred error target.
		RefreshDiscoveryItemRequest request = (RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest()
			.setDiscoveryItem(di)
			.setAsync(true)
			.setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT);
		hypervDiscoveryService.refresh(request);
	}
	
	private InventoryCollector getHypervInvetoryCollector() {
		// The Hyper-V entry is looked up again among the registered InventoryCollector
		// integrations on every call, which includes once per item in getDiscoveryItems.
		return integrationLocatorService.getIntegrations(InventoryCollector.class).get(CommonConstants.HvType.HYPERV);
	}
}
