/*
 * Exposes remote API actions for listing, viewing, creating, editing, checking, rolling back and
 * refreshing S3-compatible discovery items, each guarded by a permission. Create, update, canEdit
 * and rollback also require a licensing property. Incoming DTOs are copied into service-layer
 * requests for the discovery service. Items are loaded through a shared lookup that checks the
 * identifier's inventory type and, when asked, the item's prevent-modification flag. Create and
 * updates that change something trigger an asynchronous refresh whose errors go to alerts.
 * Conversion back to DTOs is delegated to the inventory collector registered for the S3-compatible
 * hypervisor type, and public methods convert failures into the API's discovery exception.
 */
package com.company.product.hypervisors.s3compatible.discovery.facade;

import com.company.product.api.hypervisors.s3compatible.discovery.S3CompatibleDiscovery;
import com.company.product.api.hypervisors.s3compatible.discovery.S3CompatibleDiscoveryException;
import com.company.product.api.hypervisors.s3compatible.discovery.dto.CreateS3CompatibleDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.s3compatible.discovery.dto.DiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.s3compatible.discovery.dto.S3CompatibleDiscoveryItemDto;
import com.company.product.api.hypervisors.s3compatible.discovery.dto.UpdateS3CompatibleDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.s3compatible.inventory.S3CompatibleInvalidEndpointException;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.s3compatible.constants.S3CompatibleConstants;
import com.company.product.hypervisors.s3compatible.discovery.core.S3CompatibleDiscoveryService;
import com.company.product.hypervisors.s3compatible.discovery.core.call.CreateDiscoveryItemRequest;
import com.company.product.hypervisors.s3compatible.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.s3compatible.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.s3compatible.discovery.core.exception.S3CompatibleDiscoveryItemServiceException;
import com.company.product.hypervisors.s3compatible.discovery.core.exception.S3CompatibleDiscoveryServiceException;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleRegion;
import com.company.product.hypervisors.s3compatible.discovery.core.services.S3CompatibleDiscoveryItemService;
import com.company.product.hypervisors.s3compatible.discovery.core.services.S3CompatibleRegionService;
import com.company.product.hypervisors.s3compatible.discovery.core.util.S3CompatibleUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.integration.InventoryCollector;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(value = S3CompatibleDiscovery.class)
public class S3CompatibleDiscoveryFacade implements S3CompatibleDiscovery {

    /**
     * Resolver used both to iterate every stored discovery item for the listing and to load a
     * single existing item by vid.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private S3CompatibleDiscoveryService s3CompatibleDiscoveryService;

    @Autowired
    private S3CompatibleDiscoveryItemService s3CompatibleDiscoveryItemService;

    @Autowired
    private S3CompatibleRegionService s3CompatibleRegionService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private DtoHelperService dtoHelperService;

    /**
     * Discovery alerter, used only by canEdit to report an endpoint whose default region can't be
     * determined or whose protocol is not accepted, before the request is rejected.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * This is the only action here also open to the master tenant. It builds one DTO per stored
     * item, and an empty store yields a response with an empty list.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_S3_COMPATIBLE_DI")
    public DiscoveryItemStatesResponseDto getDiscoveryItems() throws S3CompatibleDiscoveryException {
        try {
            List<S3CompatibleDiscoveryItemDto> dtoList = new ArrayList<>();

            // toDto throws a checked exception, which the lambda can't declare, so it is rethrown
            // as unchecked; once it reaches the outer catch it is wrapped in the API exception.
            gr.iterateAll(S3CompatibleDiscoveryItem.class, item -> {
                try {
                    dtoList.add(toDto(item));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            return new DiscoveryItemStatesResponseDto()
                    .setItems(dtoList);
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_S3_COMPATIBLE_DI")
    public S3CompatibleDiscoveryItemDto getDiscoveryItem(Long id) throws S3CompatibleDiscoveryException {
        try {
            // The numeric id is converted to a discovery-item vid and loaded without the
            // prevent-modification check; lookup and conversion errors are wrapped in the API
            // exception.
            S3CompatibleDiscoveryItem di = getDi(id, false);
            return toDto(di);
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_S3_COMPATIBLE_DI")
    public void updateLastViewed(Long id) throws S3CompatibleDiscoveryException {
        try {
            // Goes straight to the item service with the raw id, so this action does no vid type
            // check and no prevent-modification check here; it catches Exception rather than
            // Throwable.
            s3CompatibleDiscoveryItemService.updateLastViewed(id);
        } catch (Exception e) {
            throw new S3CompatibleDiscoveryException(e);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_S3_COMPATIBLE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_S3_COMPATIBLE, value = true)
    public Long create(CreateS3CompatibleDiscoveryItemRequestDto request) throws S3CompatibleDiscoveryException {
        try {
            // No validation happens in this method; the DTO fields are copied one to one into the
            // service create request.
            CreateDiscoveryItemRequest serviceRequest = new CreateDiscoveryItemRequest()
                    .setName(request.getName())
                    .setEndpoint(request.getEndpoint())
                    .setRegions(request.getRegions())
                    .setAccessKey(request.getAccessKey())
                    .setSecretAccessKey(request.getSecretAccessKey())
                    .setPinnedKey(request.getPinnedKey())
                    .setIsAcceptNewCertificateAutomatically(request.getIsAcceptNewCertificateAutomatically());
            S3CompatibleDiscoveryItem di = s3CompatibleDiscoveryService.create(serviceRequest);
            // The refresh is asynchronous, so the id is returned while discovery of the new item
            // may still be running.
            refreshAfterChange(di);
            return di.getId();
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_S3_COMPATIBLE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_S3_COMPATIBLE, value = true)
    public void update(UpdateS3CompatibleDiscoveryItemRequestDto request) throws S3CompatibleDiscoveryException {
        try {
            // Loaded with the prevent-modification check, so a protected item is rejected before
            // any request field is read or changed.
            S3CompatibleDiscoveryItem di = getDi(request.getVid(), true);
            // a masked secret means the stored credentials are kept
            if ("$FAKE_PASSWORD$".equals(request.getSecretAccessKey())) {
                // The pinned key is restored from the stored item too, in its form without IP, so
                // a masked edit keeps both stored values.
                request.setSecretAccessKey(di.getSecretAccessKey());
                request.setPinnedKey(di.getPinnedKeyWithoutIp());
            }
            // The existing item is attached to the request passed to update. A null
            // accept-new-certificate flag keeps the stored value: with the stored flag true and
            // the request flag null, true is passed on.
            CreateDiscoveryItemRequest serviceRequest = new CreateDiscoveryItemRequest().setDiscoveryItem(di)
                    .setName(request.getName())
                    .setEndpoint(request.getEndpoint())
                    .setRegions(request.getRegions())
                    .setAccessKey(request.getAccessKey())
                    .setSecretAccessKey(request.getSecretAccessKey())
                    .setPinnedKey(request.getPinnedKey())
                    .setIsAcceptNewCertificateAutomatically(
                            request.getIsAcceptNewCertificateAutomatically() == null ?
                                    di.getIsAcceptNewCertificateAutomatically() : request.getIsAcceptNewCertificateAutomatically());
            di = s3CompatibleDiscoveryService.update(serviceRequest);
            // Only an update whose change status reports changes triggers a refresh; a save that
            // changes nothing leaves discovery alone.
            if (di.getStateInfo().getChangeStatus().hasChanges()) {
                refreshAfterChange(di);
            }
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_S3_COMPATIBLE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_S3_COMPATIBLE, value = true)
    public List<OperationCheckResponseDto> canEdit(UpdateS3CompatibleDiscoveryItemRequestDto request) throws S3CompatibleDiscoveryException {
        List<OperationCheckResponseDto> responseDtos = new ArrayList<>();

        try {
            // An empty vid returns an empty list before any endpoint validation or lookup.
            if (StringUtils.isEmpty(request.getVid())) {
                return responseDtos;
            }

            // The endpoint must yield a default region and then use an accepted protocol; each
            // failure raises an alert and an invalid-endpoint exception, which the catch wraps.
            String region = S3CompatibleUtils.getDefaultRegion(request.getEndpoint());

            if (region == null) {
                alerter.l7error("s3compatible.services.discovery.region.not.found", request.getEndpoint());
                throw new S3CompatibleInvalidEndpointException();
            }

            if (!S3CompatibleUtils.isValidProtocol(request.getEndpoint())) {
                alerter.l7error("s3compatible.services.discovery.endpoint.incorrect");
                throw new S3CompatibleInvalidEndpointException();
            }

            // Loaded with the prevent-modification check, so a protected item makes canEdit throw
            // rather than return a list.
            S3CompatibleDiscoveryItem di = getDi(request.getVid(), true);

            boolean isSameEndpoint = di.getEndpoint().equals(request.getEndpoint());
            // A change counts as critical if the access key, endpoint, secret key or pinned key
            // (stored form without IP) differs. For example, a request that only renames the item
            // gives false, and the empty list is returned.
            boolean isCriticalChange = !di.getAccessKey().equals(request.getAccessKey())
                    || !isSameEndpoint
                    || !di.getSecretAccessKey().equals(request.getSecretAccessKey())
                    || !di.getPinnedKeyWithoutIp().equals(request.getPinnedKey());

            if (!isCriticalChange) {
                return responseDtos;
            }

            // A critical change on the same endpoint, such as a new access key, needs no region
            // check; only an endpoint change goes on to the region checks.
            if (isSameEndpoint) {
                return responseDtos;
            }

            // Regions currently recorded for the stored item, with their UUIDs collected into a
            // set for comparison against the new endpoint's default region.
            List<S3CompatibleRegion> currentRegions = s3CompatibleRegionService.get(di);
            Set<String> currentRegionUuids = currentRegions.stream().map(S3CompatibleRegion::getUuid).collect(Collectors.toSet());

            List<S3CompatibleRegion> removingRegions = new ArrayList<>(currentRegions.size());
            for (S3CompatibleRegion currentRegion : currentRegions) {
                if (!currentRegionUuids.contains(region)) {
                    removingRegions.add(currentRegion);
                }

                if (CollectionUtils.isNullOrEmpty(removingRegions)) {
                    break;
                }
            }

            // Each candidate region is asked whether it can be removed; a refusal becomes a DTO
            // carrying the checked item, the items blocking it and the job that owns it.
            for (S3CompatibleRegion currentRegion : removingRegions) {
                OperationCheckResponse response = s3CompatibleDiscoveryService.canRemove(currentRegion);
                if (!response.isCanProceed()) {
                    responseDtos.add(dtoHelperService.create(response.getCheckedItem(), response.getBlockingItems(), response.getOwningJob()));
                }
            }
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryException(t);
        }

        return responseDtos;
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_S3_COMPATIBLE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_S3_COMPATIBLE, value = true)
    public void rollback(String vid) throws S3CompatibleDiscoveryException {
        try {
            // Rollback is refused for protected items, since the lookup runs with the
            // prevent-modification check.
            S3CompatibleDiscoveryItem di = getDi(vid, true);
            s3CompatibleDiscoveryService.rollback(di);
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_S3_COMPATIBLE_DI")
    public void refreshAll() throws S3CompatibleDiscoveryException {
        try {
            // Asks the service to refresh all items asynchronously and to skip rather than fail
            // when a lock can't be acquired.
            RefreshAllDiscoveryItemsRequest request = (RefreshAllDiscoveryItemsRequest) new RefreshAllDiscoveryItemsRequest()
                    .setAsync(true)
                    .setSkipOnLockFail(true);
            s3CompatibleDiscoveryService.refreshAll(request);
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryException(t);
        }
    }

    private S3CompatibleDiscoveryItem getDi(Long id, boolean checkPreventModification) throws S3CompatibleDiscoveryException {
        // Maps the numeric id to a vid of the discovery item type and delegates to the vid lookup.
        return getDi(InventoryTypeService.toVid(S3CompatibleConstants.TYPE.S3_COMPATIBLE_DISCOVERY_ITEM, id), checkPreventModification);
    }

    private S3CompatibleDiscoveryItem getDi(String vid, boolean checkPreventModification) throws S3CompatibleDiscoveryException {
        try {
            // Rejects a vid of another inventory type before reading from the store.
            if (!InventoryUtils.is(S3CompatibleConstants.TYPE.S3_COMPATIBLE_DISCOVERY_ITEM, vid)) {
                throw new S3CompatibleDiscoveryException(Lang.get("common.error.invalid.type"));
            }
            // Loads the item for the vid through the resolver; failures here end in the catch
            // below and are wrapped.
            S3CompatibleDiscoveryItem di = InventoryUtils.getExisting(gr, vid);
            // The prevent-modification flag is enforced only when requested. The read paths in
            // this class pass false.
            if (checkPreventModification && di.getPreventModification()) {
                throw new S3CompatibleDiscoveryException(Lang.get("common.prevent.modification"));
            }
            return di;
        } catch (Exception e) {
            throw new S3CompatibleDiscoveryException(e);
        }
    }

    private void refreshAfterChange(S3CompatibleDiscoveryItem di) throws S3CompatibleDiscoveryServiceException {
        // Refreshes the given item asynchronously with alerts as the preferred error target, so
        // refresh problems are reported as alerts rather than through this call.
        RefreshDiscoveryItemRequest request = (RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest().setDiscoveryItem(di)
                .setAsync(true)
                .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT);
        s3CompatibleDiscoveryService.refresh(request);
    }

    private S3CompatibleDiscoveryItemDto toDto(S3CompatibleDiscoveryItem di) throws S3CompatibleDiscoveryItemServiceException {
        // Conversion is delegated to the S3-compatible inventory collector, and its generic result
        // is cast to the S3-compatible DTO; any failure, a failed cast included, is wrapped in the
        // item service exception.
        try {
            // The prevent-modification check is not applied to listing and viewing.
            return (S3CompatibleDiscoveryItemDto) getS3CompatibleInventoryCollector().convertToDIDto(di);
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryItemServiceException(t);
        }
    }

    private InventoryCollector getS3CompatibleInventoryCollector() {
        // Picks the collector registered under the S3-compatible hypervisor type from the located
        // integrations; it is looked up again on every conversion.
        return integrationLocatorService.getIntegrations(InventoryCollector.class)
                .get(CommonConstants.HvType.S3_COMPATIBLE);
    }
}
