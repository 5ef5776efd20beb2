/*
 * Exposes NetApp discovery items over the remoting API: listing and reading them, creating and
 * editing them, rolling back pending changes and triggering refreshes. Reads load items through
 * the generic resolver and turn them into DTOs with the inventory collector registered for the
 * NetApp hypervisor type. Writes build service call objects and hand them to the discovery
 * service. After a create, and after an update that leaves pending changes, an asynchronous
 * refresh is started for the item. Every public method wraps whatever it catches in
 * NetAppDiscoveryException.
 */
package com.company.product.hypervisors.netapp.discovery.facade;

import com.company.product.api.hypervisors.netapp.discovery.NetAppDiscovery;
import com.company.product.api.hypervisors.netapp.discovery.NetAppDiscoveryException;
import com.company.product.api.hypervisors.netapp.discovery.dto.CreateNetAppDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.netapp.discovery.dto.GetNetAppDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.netapp.discovery.dto.NetAppDiscoveryItemDto;
import com.company.product.api.hypervisors.netapp.discovery.dto.UpdateNetAppDiscoveryItemRequestDto;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.netapp.constants.NetAppConstants;
import com.company.product.hypervisors.netapp.discovery.core.NetAppDiscoveryService;
import com.company.product.hypervisors.netapp.discovery.core.call.CreateNetAppDiscoveryItemRequest;
import com.company.product.hypervisors.netapp.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.netapp.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.netapp.discovery.core.call.UpdateNetAppDiscoveryItemRequest;
import com.company.product.hypervisors.netapp.discovery.core.exception.NetAppDiscoveryServiceException;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.integration.InventoryCollector;
import com.company.product.services.licensing.instrumentation.Licensed;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(NetAppDiscovery.class)
public class NetAppDiscoveryFacade implements NetAppDiscovery {

    @Autowired
    private NetAppDiscoveryService netAppDiscoveryService;

    /**
     * Generic resolver used to load every item for listing, to resolve a single item by its vid,
     * and to reattach an item after an update.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Unlike the other methods, this one is also reachable by the master tenant, and it needs only
     * the view permission.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_NETAPP_DI")
    @Override
    public GetNetAppDiscoveryItemStatesResponseDto getDiscoveryItems() throws NetAppDiscoveryException {
        try {
            // Loads all items in one call and converts each in order; an empty result yields a
            // response holding an empty list, not null.
            List<NetAppDiscoveryItem> items = gr.getAll(NetAppDiscoveryItem.class);
            List<NetAppDiscoveryItemDto> dtoList = new ArrayList<>(items.size());
            for (NetAppDiscoveryItem di : items) {
                // Each item is converted by the collector resolved for the NetApp type; a failure
                // on any item aborts the whole listing through the catch below.
                NetAppDiscoveryItemDto dto = getNetAppInventoryCollector().convertToDIDto(di);
                dtoList.add(dto);
            }

            return new GetNetAppDiscoveryItemStatesResponseDto().setItems(dtoList);
        } catch (Throwable t) {
            // Catching Throwable means runtime exceptions and errors alike reach the caller as
            // NetAppDiscoveryException.
            throw new NetAppDiscoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_NETAPP_DI")
    @Override
    public NetAppDiscoveryItemDto getDiscoveryItem(Long id) throws NetAppDiscoveryException {
        try {
            // Reading passes false, so items flagged preventModification can still be viewed.
            NetAppDiscoveryItem di = getDi(id, false);
            return getNetAppInventoryCollector().convertToDIDto(di);
        } catch (Throwable t) {
            throw new NetAppDiscoveryException(t);
        }
    }

    /**
     * Create, update and rollback all require the manage permission and the licence property that
     * allows NetApp inventory creation.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_NETAPP_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_NETAPP, value = true)
    @Override
    public void create(CreateNetAppDiscoveryItemRequestDto requestDto) throws NetAppDiscoveryException {
        try {
            // Copies the DTO fields one to one into the service request; only the protocol type is
            // converted, from the API enum to the model enum.
            CreateNetAppDiscoveryItemRequest request = new CreateNetAppDiscoveryItemRequest()
                    .setName(requestDto.getName())
                    .setHost(requestDto.getHost())
                    .setPort(requestDto.getPort())
                    .setUsername(requestDto.getUsername())
                    .setPassword(requestDto.getPassword())
                    .setProtocolType(DtoHelperService.convertTo(NetAppDiscoveryItem.PROTOCOL_TYPE.class, requestDto.getProtocolType()))
                    ;

            // create
            NetAppDiscoveryItem discoveryItem = netAppDiscoveryService.create(request);

            // refresh discovery
            refreshAfterChange(discoveryItem);
        } catch (Throwable t) {
            throw new NetAppDiscoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_NETAPP_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_NETAPP, value = true)
    @Override
    public void update(UpdateNetAppDiscoveryItemRequestDto request) throws NetAppDiscoveryException {
        try {
            // Loading with the check on rejects items flagged preventModification before any field
            // of the request is used.
            NetAppDiscoveryItem di = getDi(request.getVid(), true);
            // A password equal to this placeholder is treated as unchanged, so the stored password
            // is put into the request and the service receives the real value instead of the
            // placeholder.
            if ("$FAKE_PASSWORD$".equals(request.getPassword())) {
                // keep the old one
                request.setPassword(di.getPassword());
            }

            // The cast restores the concrete request type after the fluent setters; the loaded
            // item is attached so the service knows which record to change.
            UpdateNetAppDiscoveryItemRequest serviceRequest = (UpdateNetAppDiscoveryItemRequest) new UpdateNetAppDiscoveryItemRequest()
                    .setDiscoveryItem(di)
                    .setName(request.getName())
                    .setHost(request.getHost())
                    .setPort(request.getPort())
                    .setUsername(request.getUsername())
                    .setPassword(request.getPassword())
                    .setProtocolType(DtoHelperService.convertTo(NetAppDiscoveryItem.PROTOCOL_TYPE.class, request.getProtocolType()))
                    ;

            // update the di
            netAppDiscoveryService.update(serviceRequest);

            // if changed, refresh is needed
            di = gr.reattach(di);
            // Change status is read from the reattached instance rather than the one loaded before
            // the service update; when hasChanges is false no refresh is started.
            if (di.getStateInfo().getChangeStatus().hasChanges()) {
                refreshAfterChange(di);
            }
        } catch (Throwable t) {
            throw new NetAppDiscoveryException(t);
        }
    }

    /**
     * Rollback receives a vid string directly, so it skips the id-to-vid conversion but still gets
     * the type and prevent-modification checks.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_NETAPP_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_NETAPP, value = true)
    @Override
    public void rollback(String vid) throws NetAppDiscoveryException {
        try {
            NetAppDiscoveryItem di = getDi(vid, true);
            netAppDiscoveryService.rollback(di);
        } catch (Throwable t) {
            throw new NetAppDiscoveryException(t);
        }
    }

    /**
     * Needs only the view permission; the request is marked asynchronous and sets skipOnLockFail,
     * leaving the handling of locked items to the service.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_NETAPP_DI")
    @Override
    public void refreshAll() throws NetAppDiscoveryException {
        try {
            RefreshAllDiscoveryItemsRequest request = new RefreshAllDiscoveryItemsRequest()
                    .setAsync(true)
                    .setSkipOnLockFail(true)
                    ;

            netAppDiscoveryService.refreshAll(request);
        } catch (Throwable t) {
            throw new NetAppDiscoveryException(t);
        }
    }

    /**
     * Builds a vid from the NetApp discovery item type and the numeric id, then delegates to the
     * vid overload so both paths share the same checks.
     */
    private NetAppDiscoveryItem getDi(Long id, boolean checkPreventModification) throws NetAppDiscoveryException {
        return getDi(InventoryTypeService.toVid(NetAppConstants.TYPE.NETAPP_DISCOVERY_ITEM, id), checkPreventModification);
    }

    private NetAppDiscoveryItem getDi(String vid, boolean checkPreventModification) throws NetAppDiscoveryException {
        try {
            // The type check runs before any lookup, so a vid of another inventory type fails with
            // the invalid-type message without touching the resolver.
            if (!InventoryUtils.is(NetAppConstants.TYPE.NETAPP_DISCOVERY_ITEM, vid)) {
                throw new NetAppDiscoveryException(Lang.get("common.error.invalid.type"));
            }

            // Any exception from here on, including the two this method throws itself, is caught
            // below and wrapped in a further NetAppDiscoveryException.
            NetAppDiscoveryItem di = (NetAppDiscoveryItem) InventoryUtils.getExisting(gr, vid);
            // Items flagged preventModification are refused whenever the caller asks for the
            // check. Only the read-only view in this class passes false.
            if (checkPreventModification && di.getPreventModification()) {
                throw new NetAppDiscoveryException(Lang.get("common.prevent.modification"));
            }

            return di;
        } catch (Exception e) {
            throw new NetAppDiscoveryException(e);
        }
    }

    /**
     * Starts an asynchronous refresh of one item with the preferred error target set to ALERT; it
     * is called only after a create and after an update that reports changes.
     */
    private void refreshAfterChange(NetAppDiscoveryItem di) throws NetAppDiscoveryServiceException {
        RefreshDiscoveryItemRequest request = new RefreshDiscoveryItemRequest()
                .setDiscoveryItem(di)
                .setAsync(true)
                .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT);

        netAppDiscoveryService.refresh(request);
    }

    /**
     * Fetches the integrations registered for InventoryCollector and picks the one keyed by the
     * NetApp hypervisor type; the lookup happens on every call and is not cached in a field.
     */
    private InventoryCollector getNetAppInventoryCollector() {
        return integrationLocatorService.getIntegrations(InventoryCollector.class).get(CommonConstants.HvType.NETAPP);
    }
}
