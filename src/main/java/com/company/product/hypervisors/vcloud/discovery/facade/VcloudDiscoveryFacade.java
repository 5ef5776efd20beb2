/*
 * Exposes vCloud Director discovery items to remoting clients: listing and viewing them,
 * validating a connection, discovering vCenters, and creating, updating and rolling back items.
 * Each public method turns client DTOs into service request objects and delegates to
 * VcloudDiscoveryService or the item and vCenter services. Nearly every failure is rewrapped as
 * VcloudDiscoveryException. A "$FAKE_PASSWORD$" placeholder from the client is swapped for a
 * stored credential only when the host or username still matches. Items are resolved through
 * getDi, which checks the vid type and, for modifying calls, the preventModification flag. After a
 * create, or an update that changed something, an asynchronous refresh is requested with errors
 * routed to alerts.
 */
package com.company.product.hypervisors.vcloud.discovery.facade;

import com.company.product.api.hypervisors.vcloud.discovery.VcloudDiscovery;
import com.company.product.api.hypervisors.vcloud.discovery.VcloudDiscoveryException;
import com.company.product.api.hypervisors.vcloud.discovery.dto.CreateVcloudDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.vcloud.discovery.dto.GetVcloudDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.vcloud.discovery.dto.UpdateVcloudDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.vcloud.discovery.dto.ValidateVcloudConnection;
import com.company.product.api.hypervisors.vcloud.discovery.dto.VcloudDiscoveryItemDto;
import com.company.product.api.hypervisors.vcloud.discovery.dto.VirtualCenterDiscoveryItemDto;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.hypervisors.vcloud.discovery.core.VcloudDiscoveryService;
import com.company.product.hypervisors.vcloud.discovery.core.call.CreateVcloudDiscoveryItemRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.GetVirtualCentersRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.GetVirtualCentersResponse;
import com.company.product.hypervisors.vcloud.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.UpdateVcloudDiscoveryItemRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.ValidateVcloudConnectionResponse;
import com.company.product.hypervisors.vcloud.discovery.core.call.VirtualCenterDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.services.VcloudDiscoveryItemService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualCenterService;
import com.company.product.hypervisors.vcloud.discovery.core.services.call.GetCredentialsResponse;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDiscoveryServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.event.EventError64;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.core.model.AbstractEvent;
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
import org.springframework.transaction.annotation.Transactional;

/**
 * Registered as a Spring bean and exposed through the remoting layer under the VcloudDiscovery
 * API, so each public method here is a client entry point guarded by a security permission.
 */
@Service
@RemotingApiAction(VcloudDiscovery.class)
public class VcloudDiscoveryFacade implements VcloudDiscovery {

    /**
     * Generic data access, used to load every discovery item and to resolve a single item by vid
     * in getDi.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private VcloudDiscoveryService vcloudDiscoveryService;

    @Autowired
    private VcloudDiscoveryItemService vcloudDiscoveryItemService;

    @Autowired
    private VirtualCenterService virtualCenterService;

    /**
     * Used only to locate the vCloud InventoryCollector that converts discovery items into DTOs.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;


    /**
     * Unlike getDiscoveryItem, this method is also open to the master tenant. It loads every
     * stored item and converts each one through the vCloud collector, so an empty store yields an
     * empty item list.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_VCLOUD_DI")
    @Transactional(readOnly = true)
    public GetVcloudDiscoveryItemStatesResponseDto getDiscoveryItems() throws VcloudDiscoveryException {
        try {
            List<VcloudDiscoveryItem> items = gr.getAll(VcloudDiscoveryItem.class);
            List<VcloudDiscoveryItemDto> dtoList = new ArrayList<>(items.size());
            for (VcloudDiscoveryItem di : items) {
                // The collector returns a general DTO type, and the cast assumes the vCloud
                // collector always produces a VcloudDiscoveryItemDto.
                VcloudDiscoveryItemDto dto = (VcloudDiscoveryItemDto)getVCloudInvetoryCollector().convertToDIDto(di);
                dtoList.add(dto);
            }
            return new GetVcloudDiscoveryItemStatesResponseDto().setItems(dtoList);
        } catch (Throwable t) {
            throw new VcloudDiscoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_VCLOUD_DI")
    @Transactional(readOnly = true)
    public VcloudDiscoveryItemDto getDiscoveryItem(Long id) throws VcloudDiscoveryException {
        try {
            // This is a lookup for viewing, so preventModification is not checked and locked items
            // can still be opened.
            VcloudDiscoveryItem di = getDi(id, false);
            vcloudDiscoveryItemService.updateLastViewedState(di);
            return (VcloudDiscoveryItemDto) getVCloudInvetoryCollector().convertToDIDto(di);
        } catch (Throwable t) {
            throw new VcloudDiscoveryException(t);
        }
    }

    /**
     * Checks credentials without persisting anything. A new item with no vid is rejected if its
     * host is already in use. An existing item gets its stored password when the client sent the
     * placeholder or nothing. With no try/catch here, runtime failures from the service reach the
     * caller unwrapped.
     */
    @RemotingApiMethod(disableBuffering = true)
    @Transactional(readOnly = true)
    @Secured("PERMISSION_MANAGE_VCLOUD_DI")
    public ValidateVcloudConnection validateVcloudConnection(VcloudDiscoveryItemDto vcloudDiscoveryItemDto) {
        CreateVcloudDiscoveryItemRequest serviceRequest = new CreateVcloudDiscoveryItemRequest()
                .setName(vcloudDiscoveryItemDto.getName())
                .setHost(vcloudDiscoveryItemDto.getHost())
                .setUsername(vcloudDiscoveryItemDto.getUsername())
                .setPassword(vcloudDiscoveryItemDto.getPassword())
                .setPort(vcloudDiscoveryItemDto.getPort());

        // An unsaved item that holds only the host; it is replaced below by the stored item when
        // that one has the same host.
        VcloudDiscoveryItem di = new VcloudDiscoveryItem();
        di.setHost(serviceRequest.getHost());
        if (vcloudDiscoveryItemDto.getVid() == null) {
            try {
                VcloudDiscoveryItem tempDi = vcloudDiscoveryItemService.getByHost(serviceRequest.getHost());
                // If another stored item already uses this host, validation fails with the
                // duplicate alarm's description and the service is never called. Lookup errors are
                // ignored, and validation then goes ahead.
                if (tempDi != null) {
                    AbstractEvent alarm = new EventError64(tempDi, Lang.get("name.vcloud.director"), tempDi);
                    return new ValidateVcloudConnection(false, alarm.getDescription(), null, null);
                }
            } catch (VcloudDiscoveryException ex) {
            }
        } else {
            // The client sends a placeholder instead of the stored password; use the saved one
            if ("$FAKE_PASSWORD$".equals(serviceRequest.getPassword()) || serviceRequest.getPassword() == null) {
                // The stored password is reused only when the host is unchanged (trimmed,
                // case-insensitive), so an edited host never gets the old secret. If loading
                // fails, for example because the item is locked, the exception is ignored and the
                // placeholder or null is sent as it is.
                try {
                    VcloudDiscoveryItem storedDi = getDi(vcloudDiscoveryItemDto.getVid(), true);
                    if (isSameHost(storedDi, serviceRequest.getHost())) {
                        di = storedDi;
                        serviceRequest.setPassword(storedDi.getPassword());
                    }
                } catch (VcloudDiscoveryException ex) {
                }
            }
        }
        // di is either the stored item with the same host or the unsaved item holding only the
        // host.
        ValidateVcloudConnectionResponse response = vcloudDiscoveryService.validateVcloudConnection(serviceRequest, di);
        return new ValidateVcloudConnection(response.isSuccess(), response.getErrorText(), response.getWarningTitle(), response.getWarningText());
    }

    @RemotingApiMethod
    @Transactional(readOnly = true)
    @Secured("PERMISSION_MANAGE_VCLOUD_DI")
    public VcloudDiscoveryItemDto getVcentersByDiscoveryItem(VcloudDiscoveryItemDto vcloudDiscoveryItemDto) throws VcloudDiscoveryException {
        // Returns the caller's own DTO, with its vCenter list replaced when the service reports
        // one.
        try {
            return discoverVirtualCenters(vcloudDiscoveryItemDto);
        } catch (Throwable t) {
            throw new VcloudDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_VCLOUD_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_VCLOUD, value = true)
    public Long create(CreateVcloudDiscoveryItemRequestDto request) throws VcloudDiscoveryException {
        try {
            CreateVcloudDiscoveryItemRequest serviceRequest = new CreateVcloudDiscoveryItemRequest()
                    .setName(request.getName())
                    .setHost(request.getHost())
                    .setUsername(request.getUsername())
                    .setPassword(request.getPassword())
                    .setPort(request.getPort());
            List<VirtualCenterDiscoveryItem> vCenterItems = new ArrayList<>();
            // Each submitted vCenter DTO is copied into a VirtualCenterDiscoveryItem for the
            // service request.
            for (VirtualCenterDiscoveryItemDto vCenterDto : request.getVirtualCenterDtos()) {
                // A placeholder password is replaced by the vCenter's stored one, looked up by
                // instance UUID, only if the stored username equals the submitted one. Otherwise
                // the placeholder is kept and forwarded, whereas update clears it to null.
                if ("$FAKE_PASSWORD$".equals(vCenterDto.getPassword())) {
                    GetCredentialsResponse credentials = virtualCenterService.getCredentials(vCenterDto.getInstanceUuid());
                    if (credentials != null && credentials.getUsername().equals(vCenterDto.getUsername())) {
                        vCenterDto.setPassword(credentials.getPassword());
                    }
                }
                VirtualCenterDiscoveryItem item = new VirtualCenterDiscoveryItem();
                item.setPassword(vCenterDto.getPassword())
                        .setName(vCenterDto.getName())
                        .setInstanceUuid(vCenterDto.getInstanceUuid())
                        .setVcloudUuid(vCenterDto.getVcloudUuid())
                        .setHost(vCenterDto.getHost())
                        .setUsername(vCenterDto.getUsername())
                        .setEnabled(vCenterDto.getEnabled());
                vCenterItems.add(item);
            }
            serviceRequest.setVirtualCenters(vCenterItems);
            // The item is created first, so the refresh receives the persisted item together with
            // the vCenters just submitted. The refresh is requested as asynchronous.
            VcloudDiscoveryItem di = vcloudDiscoveryService.create(serviceRequest);
            refreshAfterChange(di, vCenterItems);
            return di.getId();
        } catch (Throwable t) {
            throw new VcloudDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_VCLOUD_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_VCLOUD, value = true)
    public void update(UpdateVcloudDiscoveryItemRequestDto request) throws VcloudDiscoveryException {
        try {
            // Passing true makes getDi refuse items flagged to prevent modification.
            VcloudDiscoveryItem di = getDi(request.getVid(), true);
            // The confirm flag is read before the service update, because the refresh decision
            // below depends on the value the item had before the update.
            boolean confirmToProceed = di.getConfirmToProceed();
            // A placeholder vCloud password becomes null here rather than being resolved, unlike
            // during validation and discovery.
            if ("$FAKE_PASSWORD$".equals(request.getPassword())) {
                request.setPassword(null);
            }
            // The cast is needed because the chained setters return a more general request type.
            UpdateVcloudDiscoveryItemRequest serviceRequest = (UpdateVcloudDiscoveryItemRequest) new UpdateVcloudDiscoveryItemRequest()
                    .setDiscoveryItem(di)
                    .setConfirmed(request.getConfirmed())
                    .setName(request.getName())
                    .setHost(request.getHost())
                    .setUsername(request.getUsername())
                    .setPassword(request.getPassword())
                    .setPort(request.getPort());
            List<VirtualCenterDiscoveryItem> vCenterItems = new ArrayList<>();
            // A submitted list replaces the item's vCenters, and an empty list sends none. A null
            // list makes the code reload the item's stored vCenters and send them again, so an
            // update that leaves out vCenters keeps them.
            if (request.getVirtualCenterDtos() != null) {
                for (VirtualCenterDiscoveryItemDto vCenterDto : request.getVirtualCenterDtos()) {
                    VirtualCenterDiscoveryItem item = new VirtualCenterDiscoveryItem();
                    if ("$FAKE_PASSWORD$".equals(vCenterDto.getPassword())) {
                        GetCredentialsResponse credentials = virtualCenterService.getCredentials(vCenterDto.getInstanceUuid());
                        if (credentials != null && credentials.getUsername().equals(vCenterDto.getUsername())) {
                            vCenterDto.setPassword(credentials.getPassword());
                        } else {
                            vCenterDto.setPassword(null);
                        }
                    }

                    item.setPassword(vCenterDto.getPassword())
                            .setName(vCenterDto.getName())
                            .setInstanceUuid(vCenterDto.getInstanceUuid())
                            .setVcloudUuid(vCenterDto.getVcloudUuid())
                            .setHost(vCenterDto.getHost())
                            .setUsername(vCenterDto.getUsername())
                            .setEnabled(vCenterDto.getEnabled());
                    vCenterItems.add(item);
                }
            } else {
                List<VirtualCenter> virtualCenters = virtualCenterService.getWithDiscoveryItem(di);
                for (VirtualCenter vc : virtualCenters) {
                    VirtualCenterDiscoveryItem item = new VirtualCenterDiscoveryItem();
                    item.setHost(vc.getHost())
                            .setInstanceUuid(vc.getInstanceUuid())
                            .setVcloudUuid(vc.getVcloudUuid())
                            .setName(vc.getName())
                            .setUsername(vc.getUsername())
                            .setPassword(vc.getPassword())
                            .setEnabled(vc.getEnabled());
                    vCenterItems.add(item);
                }
            }
            serviceRequest.setVirtualCenters(vCenterItems);
            di = vcloudDiscoveryService.update(serviceRequest);
            // Refresh only when the service reports changes or the item was awaiting confirmation
            // before the update. No vCenter items are passed, unlike the refresh after create.
            if (di.getStateInfo().getChangeStatus().hasChanges() || confirmToProceed) {
                refreshAfterChange(di, null);
            }
        } catch (Throwable t) {
            throw new VcloudDiscoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_VCLOUD_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_VCLOUD, value = true)
    public void rollback(String vid) throws VcloudDiscoveryException {
        try {
            // Takes a vid string directly and refuses locked items before asking the service to
            // roll back.
            VcloudDiscoveryItem di = getDi(vid, true);
            vcloudDiscoveryService.rollback(di);
        } catch (Throwable t) {
            throw new VcloudDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_VCLOUD_DI")
    public void refreshAll() throws VcloudDiscoveryException {

    }

    /**
     * Builds a discovery item vid of type VCLOUD_DISCOVERY_ITEM from the numeric id and delegates
     * to the String overload.
     */
    private VcloudDiscoveryItem getDi(Long id, boolean checkPreventModification) throws VcloudDiscoveryException {
        return getDi(InventoryTypeService.toVid(VcloudConstants.TYPE.VCLOUD_DISCOVERY_ITEM, id), checkPreventModification);
    }

    /**
     * Rejects vids of any other inventory type and fails with common.no.item when nothing is
     * stored. When checkPreventModification is set, it also refuses items flagged to prevent
     * modification. Every failure, including its own exceptions, is wrapped again in
     * VcloudDiscoveryException.
     */
    private VcloudDiscoveryItem getDi(String vid, boolean checkPreventModification) throws VcloudDiscoveryException {
        try {
            if (!InventoryUtils.is(VcloudConstants.TYPE.VCLOUD_DISCOVERY_ITEM, vid)) {
                throw new VcloudDiscoveryException(Lang.get("common.error.invalid.type"));
            }
            VcloudDiscoveryItem di = InventoryUtils.get(gr, vid);
            ValidationUtils.assertNotNull(di, "common.no.item");
            if (checkPreventModification && di.getPreventModification()) {
                throw new VcloudDiscoveryException(Lang.get("common.prevent.modification"));
            }
            return di;
        } catch (Exception e) {
            throw new VcloudDiscoveryException(e);
        }
    }

    /**
     * vCenterItems may be null, as update passes it. Errors from the refresh are directed to
     * alerts instead of back to the caller.
     */
    private void refreshAfterChange(VcloudDiscoveryItem di, List<VirtualCenterDiscoveryItem> vCenterItems) throws VcloudDiscoveryServiceException {
        // The cast is needed because the chained setters return a more general request type.
        RefreshDiscoveryItemRequest request = (RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest()
                .setDiscoveryItem(di)
                .setVcenterItems(vCenterItems)
                .setAsync(true)
                .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT);
        vcloudDiscoveryService.refresh(request);
    }

    private VcloudDiscoveryItemDto discoverVirtualCenters(VcloudDiscoveryItemDto vcloudDiscoveryItemDto) throws VcloudDiscoveryServiceException, VcloudDiscoveryException {
        GetVirtualCentersRequest request = new GetVirtualCentersRequest()
                .setHost(vcloudDiscoveryItemDto.getHost())
                .setPassword(vcloudDiscoveryItemDto.getPassword())
                .setPort(vcloudDiscoveryItemDto.getPort())
                .setUsername(vcloudDiscoveryItemDto.getUsername());
        VcloudDiscoveryItem di = null;
        // Uses the same password substitution as validation, but a failed lookup is not ignored: a
        // wrong-type, missing or locked vid throws. If the host changed, di stays null and the
        // placeholder or null password goes to the service.
        if ("$FAKE_PASSWORD$".equals(request.getPassword()) || request.getPassword() == null) {
            VcloudDiscoveryItem storedDi = getDi(vcloudDiscoveryItemDto.getVid(), true);
            if (isSameHost(storedDi, request.getHost())) {
                di = storedDi;
                request.setPassword(storedDi.getPassword());
            }
        }
        GetVirtualCentersResponse response = vcloudDiscoveryService.getVirtualCenters(request, di);
        // A null list from the service leaves the DTO's current vCenters untouched, while an empty
        // list clears them.
        if (response.getVirtualCenters() != null) {
            addVirtualCenters(vcloudDiscoveryItemDto, response);
        }
        return vcloudDiscoveryItemDto;
    }

    /**
     * Copies every discovered vCenter, password included, into a new DTO list that replaces the
     * one on the client DTO.
     */
    private void addVirtualCenters(VcloudDiscoveryItemDto vcloudDiscoveryItemDto, GetVirtualCentersResponse response) {
        List<VirtualCenterDiscoveryItemDto> vCenterDtos = new ArrayList<>();
        for (VirtualCenterDiscoveryItem item : response.getVirtualCenters()) {
            VirtualCenterDiscoveryItemDto dto = new VirtualCenterDiscoveryItemDto();
            dto.setHost(item.getHost())
                    .setInstanceUuid(item.getInstanceUuid())
                    .setVcloudUuid(item.getVcloudUuid())
                    .setName(item.getName())
                    .setUsername(item.getUsername())
                    .setPassword(item.getPassword())
                    .setEnabled(item.getEnabled());
            vCenterDtos.add(dto);
        }
        vcloudDiscoveryItemDto.setVirtualCenterDtos(vCenterDtos);
    }

    private static boolean isSameHost(VcloudDiscoveryItem di, String host) {
        // Example: a stored " Host1 " matches "host1" because both are trimmed and compared
        // without case. Any null item, null stored host or null given host yields false.
        return di != null && di.getHost() != null && host != null && di.getHost().trim().equalsIgnoreCase(host.trim());
    }

    /**
     * Picks the vCloud collector out of the registered InventoryCollector integrations by
     * hypervisor type. It is looked up again for every item converted in getDiscoveryItems.
     */
    private InventoryCollector getVCloudInvetoryCollector() {
        return integrationLocatorService.getIntegrations(InventoryCollector.class).
                get(CommonConstants.HvType.VCLOUD);
    }

}
