/*
 * Serves Backblaze discovery items over the remoting API: listing and viewing them, recording a
 * view, creating, updating, checking edits, rolling back and refreshing. Each method is guarded by
 * a view or manage permission, and the write methods also need a licensing property. Reads load
 * items through the generic resolver and turn them into DTOs with the collector that the
 * integration locator returns for the Backblaze hypervisor type. Writes build a service request
 * for the discovery service. A create, or an update that reports changes, then queues an
 * asynchronous refresh. Each public method rethrows what it catches as
 * BackblazeDiscoveryException.
 */
package com.company.product.hypervisors.backblaze.discovery.facade;

import com.company.product.api.hypervisors.backblaze.discovery.BackblazeDiscovery;
import com.company.product.api.hypervisors.backblaze.discovery.BackblazeDiscoveryException;
import com.company.product.api.hypervisors.backblaze.discovery.dto.BackblazeDiscoveryItemDto;
import com.company.product.api.hypervisors.backblaze.discovery.dto.BackblazeDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.backblaze.discovery.dto.DiscoveryItemStatesResponseDto;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.backblaze.constants.BackblazeConstants;
import com.company.product.hypervisors.backblaze.discovery.core.BackblazeDiscoveryService;
import com.company.product.hypervisors.backblaze.discovery.core.call.BackblazeDiscoveryItemRequest;
import com.company.product.hypervisors.backblaze.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.backblaze.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.backblaze.discovery.core.exception.BackblazeDiscoveryItemServiceException;
import com.company.product.hypervisors.backblaze.discovery.core.exception.BackblazeDiscoveryServiceException;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.hypervisors.backblaze.discovery.core.services.BackblazeDiscoveryItemService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.integration.InventoryCollector;
import com.company.product.services.licensing.instrumentation.Licensed;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(BackblazeDiscovery.class)
public class BackblazeDiscoveryFacade implements BackblazeDiscovery {

    @Autowired
    private BackblazeDiscoveryService backblazeDiscoveryService;
    /**
     * Generic resolver, used both to walk every stored item in getDiscoveryItems and to load a
     * single item by vid in getDi.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    private BackblazeDiscoveryItemService backblazeDiscoveryItemService;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Builds the full list by converting every stored discovery item with toDto; it is the only
     * method here marked as allowed for the master tenant.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_BACKBLAZE_DI")
    public DiscoveryItemStatesResponseDto getDiscoveryItems() throws BackblazeDiscoveryException {
        try {
            List<BackblazeDiscoveryItemDto> dtoList = new ArrayList<>();
            // The iteration callback cannot throw checked exceptions, so a failed conversion is
            // wrapped in a RuntimeException and rewrapped by the outer catch; one item that fails
            // to convert fails the whole listing instead of being skipped.
            gr.iterateAll(BackblazeDiscoveryItem.class, item -> {
                try {
                    dtoList.add(toDto(item));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // With no stored items the response still carries an empty list, not null.
            DiscoveryItemStatesResponseDto responseDto = new DiscoveryItemStatesResponseDto();
            responseDto.setItems(dtoList);
            return responseDto;
        } catch(Throwable t) {
            throw new BackblazeDiscoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_BACKBLAZE_DI")
    public BackblazeDiscoveryItemDto getDiscoveryItem(Long id) throws BackblazeDiscoveryException {
        try {
            // Passing false skips the preventModification check, since this call only reads.
            BackblazeDiscoveryItem di = getDi(id, false);
            return toDto(di);
        } catch(Throwable t) {
            throw new BackblazeDiscoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_BACKBLAZE_DI")
    public void updateLastViewed(Long id) throws BackblazeDiscoveryException {
        try {
            // Delegates straight to the item service by numeric id without going through getDi, so
            // no type or preventModification check runs here, and only Exception, not every
            // Throwable, is wrapped.
            backblazeDiscoveryItemService.updateLastViewed(id);
        } catch(Exception e) {
            throw new BackblazeDiscoveryException(e);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_BACKBLAZE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_BACKBLAZE, value = true)
    public Long create(BackblazeDiscoveryItemRequestDto request) throws BackblazeDiscoveryException {
        try {
            // Copies the DTO fields into a fresh service request; the DTO's vid is not read, so
            // this path always creates a new item.
            BackblazeDiscoveryItemRequest serviceRequest = new BackblazeDiscoveryItemRequest()
                .setName(request.getName())
                .setRegion(request.getRegion())
                .setAccessKey(request.getAccessKey())
                .setSecretAccessKey(request.getSecretAccessKey())
                .setPinnedKey(request.getPinnedKey())
                .setIsAutoAcceptNewCert(request.getIsAutoAcceptNewCert());
            BackblazeDiscoveryItem di = backblazeDiscoveryService.create(serviceRequest);
            // The refresh is requested only after the service has created the item, and it is
            // flagged async, so the new id is returned to the caller without waiting for
            // discovery.
            refreshAfterChange(di);
            return di.getId();
        } catch(Throwable t) {
            throw new BackblazeDiscoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_BACKBLAZE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_BACKBLAZE, value = true)
    public void update(BackblazeDiscoveryItemRequestDto request) throws BackblazeDiscoveryException {
        try {
            // Loads with the modification check, so a protected item or a vid of another type is
            // rejected before anything is changed.
            BackblazeDiscoveryItem di = getDi(request.getVid(), true);

            // placeholder secret means the stored credentials are kept
            if("$FAKE_PASSWORD$".equals(request.getSecretAccessKey())) {
                // On the placeholder secret, the stored pinned key and region are also copied
                // back, so any pinned key or region sent with it is ignored, while name and access
                // key still come from the request.
                request.setSecretAccessKey(di.getSecretAccessKey());
                request.setPinnedKey(di.getPinnedKey());
                request.setRegion(di.getRegion());
            }

            BackblazeDiscoveryItemRequest serviceRequest = new BackblazeDiscoveryItemRequest();
            serviceRequest.setDiscoveryItem(di);
            serviceRequest.setName(request.getName());
            serviceRequest.setRegion(request.getRegion());
            serviceRequest.setAccessKey(request.getAccessKey());
            serviceRequest.setSecretAccessKey(request.getSecretAccessKey());
            serviceRequest.setPinnedKey(request.getPinnedKey());
            // A null auto-accept flag keeps the stored value: stored true and request null sends
            // true, while request false sends false.
            serviceRequest.setIsAutoAcceptNewCert(request.getIsAutoAcceptNewCert() == null
                ? di.getIsAutoAcceptNewCert() : request.getIsAutoAcceptNewCert());

            di = backblazeDiscoveryService.update(serviceRequest);
            // The check uses the item returned by the service, so an update that changes nothing
            // triggers no rediscovery.
            if(di.getStateInfo().getChangeStatus().hasChanges()) {
                refreshAfterChange(di);
            }
        } catch(Throwable t) {
            throw new BackblazeDiscoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_BACKBLAZE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_BACKBLAZE, value = true)
    public List<OperationCheckResponseDto> canEdit(BackblazeDiscoveryItemRequestDto request) throws BackblazeDiscoveryException {
        List<OperationCheckResponseDto> responseDtos = new ArrayList<>();
        try {
            // A null or empty vid is treated as a create and returns an empty list at once.
            if(StringUtils.isEmpty(request.getVid())) {
                return responseDtos; // create
            }
            // For an existing vid this fails if the item is of another type or protected from
            // modification; when it succeeds the result is an empty list.
            BackblazeDiscoveryItem di = getDi(request.getVid(), true);
            boolean isCriticalChange = !di.getAccessKey().equals(request.getAccessKey()) || !di.getSecretAccessKey().equals(request.getSecretAccessKey());
            if(isCriticalChange) {
                return responseDtos;
            }
            return responseDtos;
        } catch(Throwable t) {
            throw new BackblazeDiscoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_BACKBLAZE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_BACKBLAZE, value = true)
    public void rollback(String vid) throws BackblazeDiscoveryException {
        try {
            // Uses the modification check, so a protected item cannot be rolled back.
            BackblazeDiscoveryItem di = getDi(vid, true);
            backblazeDiscoveryService.rollback(di);
        } catch(Throwable t) {
            throw new BackblazeDiscoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_BACKBLAZE_DI")
    public void refreshAll() throws BackblazeDiscoveryException {
        try {
            RefreshAllDiscoveryItemsRequest request = new RefreshAllDiscoveryItemsRequest();
            // Asks the service to run the refresh asynchronously and to skip items whose lock
            // cannot be obtained.
            request.setAsync(true).setSkipOnLockFail(true);
            backblazeDiscoveryService.refreshAll(request);
        } catch(Throwable t) {
            throw new BackblazeDiscoveryException(t);
        }
    }

    /***
     * UTILS/HELPERS***********************************************************************************************************/

    private BackblazeDiscoveryItem getDi(Long id, boolean checkPreventModification) throws BackblazeDiscoveryException {
        // Turns the numeric id into a vid of the discovery-item type so that both overloads share
        // the same type and modification checks.
        return getDi(InventoryTypeService.toVid(BackblazeConstants.TYPE.BACKBLAZE_DISCOVERY_ITEM, id), checkPreventModification);
    }

    private BackblazeDiscoveryItem getDi(String vid, boolean checkPreventModification) throws BackblazeDiscoveryException {
        try {
            // Rejects a vid of any other inventory type with a localized message before loading.
            // The catch below rewraps even this exception, so callers receive it nested inside
            // another BackblazeDiscoveryException.
            if(!InventoryUtils.is(BackblazeConstants.TYPE.BACKBLAZE_DISCOVERY_ITEM, vid)) {
                throw new BackblazeDiscoveryException(Lang.get("common.error.invalid.type"));
            }
            BackblazeDiscoveryItem di = InventoryUtils.getExisting(gr, vid);
            if(checkPreventModification && di.getPreventModification()) {
                throw new BackblazeDiscoveryException(Lang.get("common.prevent.modification"));
            }
            return di;
        } catch(Exception e) {
            throw new BackblazeDiscoveryException(e);
        }
    }

    /**
     * Queues an asynchronous refresh of one item and asks that its errors be reported as an alert
     * instead of being returned to the caller.
     */
    private void refreshAfterChange(BackblazeDiscoveryItem di) throws BackblazeDiscoveryServiceException {
        RefreshDiscoveryItemRequest request = new RefreshDiscoveryItemRequest();
        request.setDiscoveryItem(di)
            .setAsync(true)
            .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT);
        backblazeDiscoveryService.refresh(request);
    }

    private BackblazeDiscoveryItemDto toDto(BackblazeDiscoveryItem di) throws BackblazeDiscoveryItemServiceException {
        try {
            // The preventModification check is not applied to listing and viewing.
            return getBackblazeInventoryCollector().convertToDIDto(di);
        } catch(Throwable t) {
            throw new BackblazeDiscoveryItemServiceException(t);
        }
    }

    private InventoryCollector getBackblazeInventoryCollector() {
        // Looks the collector up on every call, keyed by the Backblaze hypervisor type; that
        // collector's convertToDIDto builds the DTO.
        return integrationLocatorService.getIntegrations(InventoryCollector.class).get(CommonConstants.HvType.BACKBLAZE);
    }
}
