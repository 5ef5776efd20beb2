/*
 * Exposes remote API operations to list, read, create, update, roll back and refresh 3PAR
 * discovery items. Each public method turns its DTO input into a service request, delegates to
 * Hpe3ParDiscoveryService and wraps any failure in Hpe3ParDiscoveryException. Lookups by numeric
 * id or vid go through getDi, which checks the vid's type and that the item exists; for changing
 * calls it also checks the prevent-modification flag. Entities become DTOs through the inventory
 * collector registered for the HPE3PAR hypervisor type. A create, or an update that records
 * changes, triggers an asynchronous refresh whose errors go to alerts.
 */
package com.company.product.hypervisors.hpe3par.discovery.facade;

import com.company.product.api.hypervisors.hpe3par.discovery.Hpe3ParDiscovery;
import com.company.product.api.hypervisors.hpe3par.discovery.Hpe3ParDiscoveryException;
import com.company.product.api.hypervisors.hpe3par.discovery.dto.CreateHpe3ParDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.hpe3par.discovery.dto.GetHpe3ParDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.hpe3par.discovery.dto.Hpe3ParDiscoveryItemDto;
import com.company.product.api.hypervisors.hpe3par.discovery.dto.UpdateHpe3ParDiscoveryItemRequestDto;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.hpe3par.constants.Hpe3ParConstants;
import com.company.product.hypervisors.hpe3par.discovery.core.Hpe3ParDiscoveryService;
import com.company.product.hypervisors.hpe3par.discovery.core.call.CreateHpe3ParDiscoveryItemRequest;
import com.company.product.hypervisors.hpe3par.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.hpe3par.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.hpe3par.discovery.core.call.UpdateHpe3ParDiscoveryItemRequest;
import com.company.product.hypervisors.hpe3par.discovery.core.exception.Hpe3ParDiscoveryServiceException;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;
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
@RemotingApiAction(value = Hpe3ParDiscovery.class)
public class Hpe3ParDiscoveryFacade implements Hpe3ParDiscovery {

	/**
	 * Resolver used both to load every discovery item and to reattach an item after update.
	 */
	@Autowired
	private GenericResolver gr;
	
	@Autowired
	private Hpe3ParDiscoveryService hpe3ParDiscoveryService;

    /**
     * Source of the inventory collector, looked up afresh on each conversion.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    
	@Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured({ "PERMISSION_VIEW_HPE3PAR_DI", "PERMISSION_VIEW_HPE_ALLETRA_9000_DI", "PERMISSION_VIEW_HPE_PRIMERA_DI",
			"PERMISSION_VIEW_HPE_ALLETRA_MP_B10000_DI" })
	public GetHpe3ParDiscoveryItemStatesResponseDto getDiscoveryItems() throws Hpe3ParDiscoveryException {
		// Unlike the other methods, listing is also open to the master tenant; an empty store
		// yields a response with an empty item list.
		try {
			List<Hpe3ParDiscoveryItem> items = gr.getAll(Hpe3ParDiscoveryItem.class);
			List<Hpe3ParDiscoveryItemDto> dtoList = new ArrayList<>(items.size());
			for (Hpe3ParDiscoveryItem di : items) {
				// The cast expects the collector to return the 3PAR DTO subtype; a mismatch
				// surfaces as a wrapped exception.
				Hpe3ParDiscoveryItemDto dto = (Hpe3ParDiscoveryItemDto) getHpe3ParInvetoryCollector().convertToDIDto(di);
				dtoList.add(dto);
			}
			return new GetHpe3ParDiscoveryItemStatesResponseDto().setItems(dtoList);
		} catch (Throwable t) {
			throw new Hpe3ParDiscoveryException(t);
		}
	}

	@Override
    @RemotingApiMethod
	@Secured({ "PERMISSION_VIEW_HPE3PAR_DI", "PERMISSION_VIEW_HPE_ALLETRA_9000_DI", "PERMISSION_VIEW_HPE_PRIMERA_DI",
			"PERMISSION_VIEW_HPE_ALLETRA_MP_B10000_DI" })
	public Hpe3ParDiscoveryItemDto getDiscoveryItem(Long id) throws Hpe3ParDiscoveryException {
		try {
			// False because reading does not change the item, so items flagged to prevent
			// modification can still be read.
			Hpe3ParDiscoveryItem di = getDi(id, false);
			return (Hpe3ParDiscoveryItemDto) getHpe3ParInvetoryCollector().convertToDIDto(di);
		} catch (Throwable t) {
			throw new Hpe3ParDiscoveryException(t);
		}
	}

    @Override
    @RemotingApiMethod
	@Secured({ "PERMISSION_MANAGE_HPE3PAR_DI", "PERMISSION_MANAGE_HPE_ALLETRA_9000_DI",
			"PERMISSION_MANAGE_HPE_PRIMERA_DI", "PERMISSION_MANAGE_HPE_ALLETRA_MP_B10000_DI" })
	@Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_HPE3PAR, value = true)
	public void create(CreateHpe3ParDiscoveryItemRequestDto request) throws Hpe3ParDiscoveryException {
		try {
			String hostnameOrIp = request.getHost();
			// The host must pass the 1 to 256 range check, otherwise the not-in-valid-range
			// message is raised with hostnameOrIp as its argument.
			ValidationUtils.assertInRange(hostnameOrIp, 1, 256, "common.error.not.in.valid.range",
					new Object[] { "hostnameOrIp" });
			request.setHost(hostnameOrIp);

			// The refresh is asynchronous, so create returns once the item is stored, before any
			// discovery run finishes.
			Hpe3ParDiscoveryItem di = createDiForHostnameOrIp(hostnameOrIp, request);
			refreshAfterChange(di);
			return;
		} catch (Throwable t) {
			throw new Hpe3ParDiscoveryException(t);
		}
		
	}
	
	@Override
    @RemotingApiMethod
	@Secured({ "PERMISSION_MANAGE_HPE3PAR_DI", "PERMISSION_MANAGE_HPE_ALLETRA_9000_DI",
			"PERMISSION_MANAGE_HPE_PRIMERA_DI", "PERMISSION_MANAGE_HPE_ALLETRA_MP_B10000_DI" })
	@Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_HPE3PAR, value = true)
	public void update(UpdateHpe3ParDiscoveryItemRequestDto request) throws Hpe3ParDiscoveryException {
		try {
			// True makes this throw for an item flagged to prevent modification.
			Hpe3ParDiscoveryItem di = getDi(request.getVid(), true);
			// The item counts as discovered once its create is no longer pending.
			boolean wasDiscoveredOnce = !di.getStateInfo().getChangeStatus().createIsPending();
			
			// Placeholder password from UI means that user wants to keep the old password
			if ("$FAKE_PASSWORD$".equals(request.getPassword())) {
				request.setPassword(di.getPassword());
			}
			
			// The host is validated only while the initial create is still pending; afterwards the
			// request's host is passed to updateDi without this check.
			if (!wasDiscoveredOnce) {
				String hostnameOrIp = request.getHost();
				ValidationUtils.assertInRange(hostnameOrIp, 1, 256, "common.error.not.in.valid.range",
						new Object[] { "hostnameOrIps" });
				request.setHost(hostnameOrIp);
			}
			
			updateDi(di, request);
			// The change status below is read from the instance returned by reattach, not from the
			// one passed to updateDi.
			di = gr.reattach(di);
			// Only an update that recorded changes starts a refresh, so saving unchanged values
			// triggers no discovery run.
			if (di.getStateInfo().getChangeStatus().hasChanges()) {
				refreshAfterChange(di);
			}
			return;
		} catch (Throwable t) {
			throw new Hpe3ParDiscoveryException(t);
		}
		
	}

    @Override
    @RemotingApiMethod
	@Secured({ "PERMISSION_MANAGE_HPE3PAR_DI", "PERMISSION_MANAGE_HPE_ALLETRA_9000_DI",
			"PERMISSION_MANAGE_HPE_PRIMERA_DI", "PERMISSION_MANAGE_HPE_ALLETRA_MP_B10000_DI" })
	@Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_HPE3PAR, value = true)
	public void rollback(String vid) throws Hpe3ParDiscoveryException {
		try {
			// Rollback takes the vid string directly rather than a numeric id, and still refuses
			// items flagged to prevent modification.
			Hpe3ParDiscoveryItem di = getDi(vid, true);
			hpe3ParDiscoveryService.rollback(di);
			return;
		} catch (Throwable t) {
			throw new Hpe3ParDiscoveryException(t);
		}
	}
    
    @Override
    @RemotingApiMethod
	@Secured({ "PERMISSION_VIEW_HPE3PAR_DI", "PERMISSION_VIEW_HPE_ALLETRA_9000_DI", "PERMISSION_VIEW_HPE_PRIMERA_DI",
			"PERMISSION_VIEW_HPE_ALLETRA_MP_B10000_DI" })
    public void refreshAll() throws Hpe3ParDiscoveryException {
        try {
    		// Needs only view permission; the refresh runs asynchronously, and the
    		// skip-on-lock-fail flag is set on the request.
    		RefreshAllDiscoveryItemsRequest request = (RefreshAllDiscoveryItemsRequest) new RefreshAllDiscoveryItemsRequest()
    		        .setAsync(true)
    		        .setSkipOnLockFail(true);
    		hpe3ParDiscoveryService.refreshAll(request);
            return;
        } catch (Throwable t) {
            throw new Hpe3ParDiscoveryException(t);
        }
    }
	
	/**
	 * Called after create or a changed update; errors are routed to the ALERT target because the
	 * remote caller has already returned by the time the async refresh runs.
	 */
	private void refreshAfterChange(Hpe3ParDiscoveryItem item) throws Hpe3ParDiscoveryServiceException {
		//refresh after create or update, done async
		RefreshDiscoveryItemRequest request = (RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest()
		        .setDiscoveryItem(item)
		        .setAsync(true)
		        .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT);
		hpe3ParDiscoveryService.refresh(request);		
    }

	private Hpe3ParDiscoveryItem getDi(Long id, boolean checkPreventModification) throws Hpe3ParDiscoveryException {
		// Builds the vid from the discovery-item type and the numeric id, then delegates to the
		// vid overload.
		return getDi(InventoryTypeService.toVid(Hpe3ParConstants.TYPE.HPE3PAR_DISCOVERY_ITEM, id), checkPreventModification);
	}
	
	private Hpe3ParDiscoveryItem getDi(String vid, boolean checkPreventModification) throws Hpe3ParDiscoveryException {
		try {
			// Rejects a vid of any other inventory type before loading anything.
			if (!InventoryUtils.is(Hpe3ParConstants.TYPE.HPE3PAR_DISCOVERY_ITEM, vid)) {
				throw new Hpe3ParDiscoveryException(Lang.get("common.error.invalid.type", new Object[0]));
			}
			Hpe3ParDiscoveryItem di = InventoryUtils.get(gr, vid);
			// A vid with no stored item fails here with the common.no.item message.
			ValidationUtils.assertNotNull(di, "common.no.item", new Object[0]);
			// Callers that change the item pass true, so they reject an item flagged to
			// prevent modification.
			if (checkPreventModification && di.getPreventModification()) {
				throw new Hpe3ParDiscoveryException(Lang.get("common.prevent.modification", new Object[0]));
			}
			return di;
		} catch (Exception e) {
			throw new Hpe3ParDiscoveryException(e);
		}
	}
	
	private Hpe3ParDiscoveryItem createDiForHostnameOrIp(String hostnameOrIp, CreateHpe3ParDiscoveryItemRequestDto request) throws Hpe3ParDiscoveryException {
		try {
			// Sets the given host on the DTO before it is copied into the service request.
			request.setHost(hostnameOrIp);
			return createDi(request);
		} catch (Exception e) {
			throw new Hpe3ParDiscoveryException(e);
		}
	}
	
	private Hpe3ParDiscoveryItem createDi(CreateHpe3ParDiscoveryItemRequestDto request) throws Hpe3ParDiscoveryException {
		try {
			// Copies every DTO field the create service request takes; the device type exists only
			// here, as the update path carries no device type.
			CreateHpe3ParDiscoveryItemRequest serviceRequest 
	        	= new CreateHpe3ParDiscoveryItemRequest()
			        .setName(request.getName())
			        .setHost(request.getHost())
			        .setPort(request.getPort())
			        .setUsername(request.getUsername())
			        .setPassword(request.getPassword())
			        .setDeviceType(DtoHelperService.convertTo(Hpe3ParDiscoveryItem.TYPE.class, request.getDeviceType()));
			
			return hpe3ParDiscoveryService.create(serviceRequest);
		} catch (Exception e) {
			throw new Hpe3ParDiscoveryException(e);
		}
	}
	
	private void updateDi(Hpe3ParDiscoveryItem di, UpdateHpe3ParDiscoveryItemRequestDto request) throws Hpe3ParDiscoveryException {
		try {
			// The password arrives already resolved by update, which swaps the placeholder for the
			// stored value.
			UpdateHpe3ParDiscoveryItemRequest serviceRequest 
	        	= (UpdateHpe3ParDiscoveryItemRequest)new UpdateHpe3ParDiscoveryItemRequest()
			        .setDiscoveryItem(di)
			        .setName(request.getName())
			        .setHost(request.getHost())
			        .setPort(request.getPort())
			        .setUsername(request.getUsername())
			        .setPassword(request.getPassword());

			// The service applies these values to the item and sets its change status, which
			// update checks after reattaching.
			hpe3ParDiscoveryService.update(serviceRequest);
			return;
		} catch (Exception e) {
			throw new Hpe3ParDiscoveryException(e);
		}
	}

    private InventoryCollector getHpe3ParInvetoryCollector() {
        // The collector is the one registered under the HPE3PAR hypervisor type in the locator's
        // InventoryCollector integrations, fetched on every call with no caching.
        return integrationLocatorService.getIntegrations(InventoryCollector.class).get(CommonConstants.HvType.HPE3PAR);
    }
}
