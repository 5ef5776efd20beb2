/*
 * Exposes NAS discovery items through remoting API methods that are guarded by Spring Security
 * permissions, and for write operations also by a licensing flag. Each public method turns its DTO
 * input into a core service request or lookup and hands it to NasDiscoveryService,
 * NasDiscoveryItemService or TransporterDiscoveryService. Any Throwable is wrapped in a
 * NasDiscoveryException, so callers see a single exception type. Items are resolved through getDi,
 * which checks the inventory type and can refuse items flagged to prevent modification. A create,
 * or an update that reports changes, starts an asynchronous refresh of the item, and DTOs come
 * from the NAS inventory collector looked up at call time.
 */
package com.company.product.hypervisors.nas.discovery.facade;

import com.company.product.api.hypervisors.nas.discovery.NasDiscovery;
import com.company.product.api.hypervisors.nas.discovery.NasDiscoveryException;
import com.company.product.api.hypervisors.nas.discovery.dto.CreateNasDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.nas.discovery.dto.GetNasDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.nas.discovery.dto.ListNasFolderResponseDto;
import com.company.product.api.hypervisors.nas.discovery.dto.NasDiscoveryItemDto;
import com.company.product.api.hypervisors.nas.discovery.dto.NasFolderItemDto;
import com.company.product.api.hypervisors.nas.discovery.dto.UpdateNasDiscoveryItemRequestDto;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.plugin.features.flr.model.FlrFolder;
import com.company.product.api.plugin.features.transporter.call.CollectNasInfoRequest;
import com.company.product.api.plugin.features.transporter.call.CollectNasInfoResponse;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.nas.constants.NasConstants;
import com.company.product.hypervisors.nas.discovery.core.NasDiscoveryService;
import com.company.product.hypervisors.nas.discovery.core.call.CreateNasDiscoveryItemRequest;
import com.company.product.hypervisors.nas.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.nas.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nas.discovery.core.call.UpdateNasDiscoveryItemRequest;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.services.NasDiscoveryItemService;
import com.company.product.hypervisors.nas.discovery.core.services.exception.NasDiscoveryServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.integration.InventoryCollector;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(NasDiscovery.class)
public class NasDiscoveryFacade implements NasDiscovery {
    @Autowired
    private GenericResolver gr;
    /**
     * Core service used for create, update, rollback and refresh; every state change made by this
     * facade goes through it.
     */
    @Autowired
    private NasDiscoveryService nasDiscoveryService;
    /**
     * Used only for last-viewed bookkeeping on reads.
     */
    @Autowired
    private NasDiscoveryItemService nasDiscoveryItemService;
    /**
     * Sends collect requests to a transporter host; used here only to list folders.
     */
    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;
    /**
     * Queried on each conversion to find the inventory collector for the NAS hypervisor type.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Loads every discovery item and converts each one with the NAS inventory collector. The list
     * is presized to the item count, and an empty store yields an empty items list rather than an
     * error.
     */
    @Override
    @RemotingApiMethod
    @Secured({"PERMISSION_VIEW_NAS_DI"})
    public GetNasDiscoveryItemStatesResponseDto getDiscoveryItems() throws NasDiscoveryException {
        try {
            List<NasDiscoveryItem> items = gr.getAll(NasDiscoveryItem.class);

            List<NasDiscoveryItemDto> dtoList = new ArrayList<>(items.size());
            for (NasDiscoveryItem di : items) {
                // The collector's result is cast to the NAS DTO type, so a collector returning
                // another DTO type fails here with a ClassCastException, which the catch wraps.
                NasDiscoveryItemDto dto = (NasDiscoveryItemDto) getNasInventoryCollector().convertToDIDto(di);
                dtoList.add(dto);
            }

            return new GetNasDiscoveryItemStatesResponseDto()
                    .setItems(dtoList);
        } catch (Throwable t) {
            throw new NasDiscoveryException(t);
        }
    }

    /**
     * Reads one item by numeric id, records the view through updateLastViewedState, and then
     * converts the item, in that order.
     */
    @Override
    @RemotingApiMethod
    @Secured({"PERMISSION_VIEW_NAS_DI"})
    public NasDiscoveryItemDto getDiscoveryItem(Long id) throws NasDiscoveryException {
        try {
            // The prevent-modification check is skipped for this read, so such an item can still be
            // fetched here.
            NasDiscoveryItem di = getDi(id, false);

            nasDiscoveryItemService.updateLastViewedState(di);
            return (NasDiscoveryItemDto) getNasInventoryCollector().convertToDIDto(di);
        } catch (Throwable t) {
            throw new NasDiscoveryException(t);
        }
    }

    /**
     * Builds the core create request field by field from the DTO, converting the connection type
     * to the model enum. It creates the item, starts an asynchronous refresh, and returns the new
     * id. The refresh is requested after create has returned, so if scheduling it throws, the
     * caller gets an exception rather than the id.
     */
    @Override
    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_NAS_DI"})
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_NAS, value = true)
    public Long create(CreateNasDiscoveryItemRequestDto request) throws NasDiscoveryException {
        try {
            CreateNasDiscoveryItemRequest serviceRequest = new CreateNasDiscoveryItemRequest()
                    .setName(request.getName())
                    .setConnectionType(DtoHelperService.convertTo(NasDiscoveryItem.CONNECTION_TYPE.class, request.getConnectionType()))
                    .setTransporterId(request.getTransporterId())
                    .setPath(request.getPath())
                    .setUsername(request.getUsername())
                    .setPassword(request.getPassword())
                    .setAdvancedMountOptions(request.getAdvancedMountOptions());

            NasDiscoveryItem di = nasDiscoveryService.create(serviceRequest);

            refreshAfterChange(di);

            return di.getId();
        } catch (Throwable t) {
            throw new NasDiscoveryException(t);
        }
    }

    /**
     * Loads the item with the prevent-modification check on, so flagged items cannot be updated.
     * It then passes every DTO field plus the confirmed flag to the core update.
     */
    @Override
    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_NAS_DI"})
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_NAS, value = true)
    public void update(UpdateNasDiscoveryItemRequestDto request) throws NasDiscoveryException {
        try {
            NasDiscoveryItem di = getDi(request.getVid(), true);

            // This must run before the service request is built, because the request copies
            // request.getPassword().
            if ("$FAKE_PASSWORD$".equals(request.getPassword())) {
                request.setPassword(di.getPassword()); // We only sent FAKE password, so we actually didn't modify it
            }

            UpdateNasDiscoveryItemRequest serviceRequest = (UpdateNasDiscoveryItemRequest) new UpdateNasDiscoveryItemRequest()
                    .setDiscoveryItem(di)
                    .setConfirmed(request.getConfirmed())
                    .setName(request.getName())
                    .setPath(request.getPath())
                    .setConnectionType(DtoHelperService.convertTo(NasDiscoveryItem.CONNECTION_TYPE.class, request.getConnectionType()))
                    .setTransporterId(request.getTransporterId())
                    .setUsername(request.getUsername())
                    .setPassword(request.getPassword())
                    .setAdvancedMountOptions(request.getAdvancedMountOptions());

            // The item returned by the service is used from here on; its change status decides
            // whether a refresh is needed, so an update with no effective changes schedules none.
            di = nasDiscoveryService.update(serviceRequest);

            if (di.getStateInfo().getChangeStatus().hasChanges()) {
                refreshAfterChange(di);
            }
        } catch (Throwable t) {
            throw new NasDiscoveryException(t);
        }
    }

    /**
     * Delegates by raw id without loading the item here, so no type check or prevent-modification
     * check is made on this path.
     */
    @Override
    @RemotingApiMethod
    @Secured({"PERMISSION_VIEW_NAS_DI"})
    public void updateLastViewed(Long id) throws NasDiscoveryException {
        try {
            nasDiscoveryItemService.updateLastViewed(id);
        } catch (Throwable t) {
            throw new NasDiscoveryException(t);
        }
    }

    /**
     * Takes a vid rather than a numeric id. getDi checks its type and rejects items flagged to
     * prevent modification before the core rollback runs.
     */
    @Override
    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_NAS_DI"})
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_NAS, value = true)
    public void rollback(String vid) throws NasDiscoveryException {
        try {
            NasDiscoveryItem di = getDi(vid, true);
            nasDiscoveryService.rollback(di);
        } catch (Throwable t) {
            throw new NasDiscoveryException(t);
        }
    }

    /**
     * Starts a refresh of all items asynchronously, with setSkipOnLockFail asking that items whose
     * lock cannot be taken be skipped.
     */
    @Override
    @RemotingApiMethod
    @Secured({"PERMISSION_VIEW_NAS_DI"})
    public void refreshAll() throws NasDiscoveryException {
        try {
            RefreshAllDiscoveryItemsRequest request = (RefreshAllDiscoveryItemsRequest) new RefreshAllDiscoveryItemsRequest()
                    .setAsync(true)
                    .setSkipOnLockFail(true);
            nasDiscoveryService.refreshAll(request);
        } catch (Throwable t) {
            throw new NasDiscoveryException(t);
        }
    }

    /**
     * Lists the subfolders of parentFolder on the share named by sourceVid by sending a
     * LIST_FOLDER command to the transporter host of the share's discovery item. The item is
     * passed through gr.reattach before its transporter host is read.
     */
    @Override
    @RemotingApiMethod
    @Secured({"PERMISSION_VIEW_NAS_DI"})
    public ListNasFolderResponseDto getFolders(String sourceVid, String parentFolder) throws NasDiscoveryException {
        try {
            // The cast assumes sourceVid names a NAS file share; a vid of another inventory type
            // fails with a ClassCastException, which the catch wraps.
            NasFileShare nas = (NasFileShare) InventoryUtils.getExisting(gr, sourceVid);
            NasDiscoveryItem di = gr.reattach(nas.getDiscoveryItem());

            TransporterHost th = di.getTransporterHost();

            CollectNasInfoRequest collectNasInfoRequest = PluginDtoHelperService.toPluginType(th, di)
                    .setTargetFolder(parentFolder)
                    .setCommand(CollectNasInfoRequest.COMMAND.LIST_FOLDER);

            CollectNasInfoResponse response = transporterDiscoveryService.collectNasInfo(collectNasInfoRequest);

            List<NasFolderItemDto> dtoList = new ArrayList<>();

            // Only an OK result fills the list; any other result returns an empty items list
            // without raising.
            if (response.getResult().equals(CollectNasInfoResponse.RESULT.OK)) {
                for (FlrFolder listFolder : response.getFolders()) {
                    // getModified is multiplied by 1000, treating it as seconds since the epoch,
                    // so 1700 becomes 1700000 ms. The long literal makes the product a long, so
                    // large values do not overflow int arithmetic.
                    DateTime dateTime = new DateTime(listFolder.getModified() * 1000L);
                    // The date is rendered with RenderingUtils.prettyDate in the locale timestamp
                    // format, and the time in the locale short time format.
                    NasFolderItemDto item = new NasFolderItemDto()
                            .setFolderName(listFolder.getName())
                            .setModifiedDate(RenderingUtils.prettyDate(dateTime, LocaleUtils.getTimestampFormat11()))
                            .setModifiedTime(dateTime.toString(LocaleUtils.getShortTimeFormat()));

                    dtoList.add(item);
                }
            }

            return new ListNasFolderResponseDto()
                    .setItems(dtoList);
        } catch (Throwable t) {
            throw new NasDiscoveryException(t);
        }
    }

    /**
     * Requests an asynchronous refresh of one item with errors directed to the ALERT target.
     * create calls it every time; update calls it only when the change status reports changes.
     */
    private void refreshAfterChange(NasDiscoveryItem di) throws NasDiscoveryServiceException {
        RefreshDiscoveryItemRequest request = (RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest()
                .setDiscoveryItem(di)
                .setAsync(true)
                .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT);

        nasDiscoveryService.refresh(request);
    }

    /**
     * Builds the vid from the NAS discovery item type and the numeric id, then defers to the
     * string overload for all checks.
     */
    private NasDiscoveryItem getDi(Long id, boolean checkPreventModification) throws NasDiscoveryException {
        return getDi(InventoryTypeService.toVid(NasConstants.TYPE.NAS_DISCOVERY_ITEM, id), checkPreventModification);
    }

    /**
     * Resolves a vid to a discovery item. It rejects vids of another inventory type and asserts
     * that the lookup found an item. When checkPreventModification is true, it also refuses items
     * whose prevent-modification flag is set.
     */
    private NasDiscoveryItem getDi(String vid, boolean checkPreventModification) throws NasDiscoveryException {
        try {
            if (!InventoryUtils.is(NasConstants.TYPE.NAS_DISCOVERY_ITEM, vid)) {
                throw new NasDiscoveryException(Lang.get("common.error.invalid.type"));
            }

            NasDiscoveryItem di = (NasDiscoveryItem) InventoryUtils.get(gr, vid);
            ValidationUtils.assertNotNull(di, "common.no.item");

            if (checkPreventModification) {
                if (di.getPreventModification()) {
                    throw new NasDiscoveryException(Lang.get("common.prevent.modification"));
                }
            }

            return di;
        } catch (Exception e) {
            throw new NasDiscoveryException(e);
        }
    }

    /**
     * Looks up the integrations keyed by hypervisor type on every call and picks the NAS one; this
     * facade caches nothing.
     */
    private InventoryCollector getNasInventoryCollector() {
        return integrationLocatorService.getIntegrations(InventoryCollector.class).get(CommonConstants.HvType.NAS);
    }
}
