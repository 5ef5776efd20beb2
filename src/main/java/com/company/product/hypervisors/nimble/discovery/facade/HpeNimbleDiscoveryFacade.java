/*
 * Exposes create, read, list, rollback and update of HPE Nimble discovery items as remoting API
 * methods, guarded by Spring Security permissions and, for writes, a licensing property. Each
 * method turns the incoming DTO into a core request, calls HpeNimbleDiscoveryItemService, and maps
 * returned items through DiscoveryItemMapper. HpeNimbleDiscoveryException failures are rethrown
 * wrapped in HpeNimbleDiscoveryManagementException, the exception these methods declare. Reads
 * look items up by numeric id, while rollback looks them up by vid and update carries the vid in
 * its request.
 */
package com.company.product.hypervisors.nimble.discovery.facade;

import com.company.product.api.hypervisors.hpenimble.discovery.HpeNimbleDiscoveryManagement;
import com.company.product.api.hypervisors.hpenimble.discovery.HpeNimbleDiscoveryManagementException;
import com.company.product.api.hypervisors.hpenimble.discovery.dto.CreateHpeNimbleDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.hpenimble.discovery.dto.HpeNimbleDiscoveryItemListResponseDto;
import com.company.product.api.hypervisors.hpenimble.discovery.dto.HpeNimbleDiscoveryItemResponseDto;
import com.company.product.api.hypervisors.hpenimble.discovery.dto.UpdateHpeNimbleDiscoveryItemRequestDto;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.nimble.discovery.core.call.CreateHpeNimbleDiscoveryItemRequest;
import com.company.product.hypervisors.nimble.discovery.core.call.UpdateHpeNimbleDiscoveryItemRequest;
import com.company.product.hypervisors.nimble.discovery.core.exception.HpeNimbleDiscoveryException;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.service.HpeNimbleDiscoveryItemService;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.licensing.instrumentation.Licensed;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(HpeNimbleDiscoveryManagement.class)
@AllArgsConstructor
public class HpeNimbleDiscoveryFacade implements HpeNimbleDiscoveryManagement {

    /**
     * The facade keeps no state of its own beyond this service and the mapper.
     */
    @Autowired
    private HpeNimbleDiscoveryItemService nimbleDiscoveryItemService;

    @Autowired
    private DiscoveryItemMapper discoveryItemMapper;

    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_HPE_NIMBLE_DI", "PERMISSION_MANAGE_HPE_ALLETRA_5000_6000_DI"})
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_HPE_NIMBLE, value = true)
    public Long create(@NonNull final CreateHpeNimbleDiscoveryItemRequestDto requestDto) throws HpeNimbleDiscoveryManagementException {

        try {
            // Connection details and the password are copied as given. Device type is converted
            // from the API enum to the model's TYPE through DtoHelperService.
            final CreateHpeNimbleDiscoveryItemRequest request = new CreateHpeNimbleDiscoveryItemRequest()
                .setName(requestDto.getName())
                .setHost(requestDto.getHost())
                .setPort(requestDto.getPort())
                .setUsername(requestDto.getUsername())
                .setPassword(requestDto.getPassword())
                .setDeviceType(DtoHelperService.convertTo(HpeNimbleDiscoveryItem.TYPE.class, requestDto.getDeviceType()));

            // Returns the id the service assigns to the new item.
            return nimbleDiscoveryItemService.createDiscoveryItem(request);
        } catch (HpeNimbleDiscoveryException e) {
            throw new HpeNimbleDiscoveryManagementException(e);
        }
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_VIEW_HPE_NIMBLE_DI", "PERMISSION_VIEW_HPE_ALLETRA_5000_6000_DI"})
    public HpeNimbleDiscoveryItemResponseDto getDiscoveryItem(@NonNull final Long discoveryItemId) throws HpeNimbleDiscoveryManagementException {
        // An absent item is reported as a DISCOVERY_NOT_FOUND discovery exception wrapped in the
        // management exception, never as a null response.
        final Optional<HpeNimbleDiscoveryItem> discoveryItem = nimbleDiscoveryItemService.getById(discoveryItemId);
        if (discoveryItem.isPresent()) {
            return discoveryItemMapper.map(discoveryItem.get());
        }
        throw new HpeNimbleDiscoveryManagementException(new HpeNimbleDiscoveryException(HpeNimbleDiscoveryException.ExceptionType.DISCOVERY_NOT_FOUND));
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_VIEW_HPE_NIMBLE_DI", "PERMISSION_VIEW_HPE_ALLETRA_5000_6000_DI"})
    public HpeNimbleDiscoveryItemListResponseDto getDiscoveryItems() {
        // Every item from the service is mapped in its order. An empty result yields a response
        // with an empty list, not null.
        final List<HpeNimbleDiscoveryItemResponseDto> discoveryItemDtos = nimbleDiscoveryItemService.getAll()
                .stream()
                .map(discoveryItemMapper::map)
                .collect(Collectors.toList());
        final HpeNimbleDiscoveryItemListResponseDto response = new HpeNimbleDiscoveryItemListResponseDto();
        response.setItems(discoveryItemDtos);
        return response;
    }

    /**
     * Unlike the other write methods, rollback accepts only the Nimble manage permission, not the
     * Alletra one.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_HPE_NIMBLE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_HPE_NIMBLE, value = true)
    public void rollback(@NonNull final String vid) throws HpeNimbleDiscoveryManagementException {
        // An unknown vid is reported through a management exception wrapping a bare
        // IllegalArgumentException, not DISCOVERY_NOT_FOUND.
        final Optional<HpeNimbleDiscoveryItem> discoveryItem = nimbleDiscoveryItemService.getByVid(vid);
        if (!discoveryItem.isPresent()) {
            throw new HpeNimbleDiscoveryManagementException(new IllegalArgumentException());
        }

        try {
            nimbleDiscoveryItemService.rollback(discoveryItem.get());
        } catch (HpeNimbleDiscoveryException exception) {
            throw new HpeNimbleDiscoveryManagementException(exception);
        }
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_HPE_NIMBLE_DI", "PERMISSION_MANAGE_HPE_ALLETRA_5000_6000_DI"} )
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_HPE_NIMBLE, value = true)
    public HpeNimbleDiscoveryItemResponseDto update(@NonNull final UpdateHpeNimbleDiscoveryItemRequestDto requestDto)
            throws HpeNimbleDiscoveryManagementException {
        try {
            // No device type is set on the update request. The vid goes along with the new name
            // and connection details.
            final UpdateHpeNimbleDiscoveryItemRequest updateRequest = new UpdateHpeNimbleDiscoveryItemRequest()
                    .setHost(requestDto.getHost())
                    .setPort(requestDto.getPort())
                    .setUsername(requestDto.getUsername())
                    .setPassword(requestDto.getPassword())
                    .setVid(requestDto.getVid())
                    .setName(requestDto.getName());

            // The item returned by the service is mapped, so the caller sees its state, lock flag
            // and vid after the change.
            HpeNimbleDiscoveryItem discoveryItem = nimbleDiscoveryItemService.updateDiscoveryItem(updateRequest);

            return discoveryItemMapper.map(discoveryItem);
        } catch (HpeNimbleDiscoveryException exception) {
            throw new HpeNimbleDiscoveryManagementException(exception);
        }
    }
}
