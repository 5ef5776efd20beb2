/*
 * Runs Office 365 item-level recovery sessions by validating API DTOs, turning them into internal
 * request objects, and handing each step to an injected operation bean: open, list, collect list
 * result, extended info, search, download, forward, recovery and close. Each session's state lives
 * in the ephemeral data store under "ITEM_RECOVERY_SERVICE" and the session uuid, as an
 * Office365SessionContext. That context holds a map of operations keyed by id, and every read or
 * change of the map here is done under the context's lock. Callers create a session, poll
 * operation status by operation id, fetch list or extended-info results, remove finished
 * operations, and finally close the session. The service can also turn an Office 365 object guid
 * into its inventory vid.
 */
package com.company.product.services.rts.office365.core.service;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.model.PathableRestorableItem;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoResult;
import com.company.product.api.plugin.features.olr.call.OlrOpenRequest;
import com.company.product.api.services.recovery.ItemRecoveryManagementException;
import com.company.product.api.services.recovery.call.CreateRequestDto;
import com.company.product.api.services.recovery.call.DownloadRequest;
import com.company.product.api.services.recovery.call.ForwardRequest;
import com.company.product.api.services.recovery.call.SearchRequest;
import com.company.product.api.services.recovery.dto.FlrCreateResultDto;
import com.company.product.api.services.recovery.dto.FlrListDto;
import com.company.product.api.services.recovery.dto.FlrSessionStateDto;
import com.company.product.api.services.recovery.dto.OlrExtendedInfoDto;
import com.company.product.api.services.recovery.dto.OlrGetExtendedInfoResultDto;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.api.services.recovery.office365.call.Office365RecoveryRequest;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.discovery.core.services.ExchangeMailboxService;
import com.company.product.hypervisors.office365.discovery.core.services.OneDriveService;
import com.company.product.hypervisors.office365.discovery.core.services.SharePointService;
import com.company.product.hypervisors.office365.discovery.core.services.TeamService;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.FlrUtils;
import com.company.product.services.flr.core.ItemRecoveryResolverService;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.flr.core.call.ItemDownloadRequest;
import com.company.product.services.flr.core.call.ItemForwardRequest;
import com.company.product.services.flr.core.call.ListPathRequest;
import com.company.product.services.flr.core.call.OpenRequest;
import com.company.product.services.flr.core.call.OpenResponse;
import com.company.product.services.flr.core.model.FlrSessionContext;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OperationStatus;
import com.company.product.services.flr.facade.ItemDtoFactory;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.util.DownloadUtils;
import com.company.product.services.rts.office365.core.operations.Office365CollectExtendedInfoOperation;
import com.company.product.services.rts.office365.core.operations.Office365CollectListResultOperation;
import com.company.product.services.rts.office365.core.operations.Office365DownloadOperation;
import com.company.product.services.rts.office365.core.operations.Office365ForwardOperation;
import com.company.product.services.rts.office365.core.operations.Office365ListOperation;
import com.company.product.services.rts.office365.core.operations.Office365RecoveryOperation;
import com.company.product.services.rts.office365.core.operations.Office365SearchOperation;
import com.company.product.services.rts.office365.core.operations.Office365SessionCloseOperation;
import com.company.product.services.rts.office365.core.operations.Office365SessionOpenOperation;
import com.company.product.services.rts.office365.core.session.Office365SessionContext;
import com.company.product.services.rts.rts.core.FilesystemObjectNameResolverImpl;
import com.company.product.services.rts.util.SessionInfo;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.ui.api.filter.TypedDataFilter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.NetUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.ValidationUtils;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * A stateless singleton: all per-session state sits in the ephemeral store, so concurrent calls
 * only share the injected collaborators and the locked session contexts.
 */
@Service
public class Office365ServiceImpl implements Office365Service {

    /**
     * Used only inside list(), to report a failure while removing its temporary list operation
     * without hiding the list result or the original error.
     */
    @Autowired
    @Qualifier("AlerterFlr")
    private Alerter alerter;

    /**
     * Each operation bean below runs one recovery step; the wrappers in this class pass requests
     * to them unchanged.
     */
    @Autowired
    private Office365SessionOpenOperation office365SessionOpenOperation;

    @Autowired
    private Office365SessionCloseOperation office365SessionCloseOperation;

    @Autowired
    private Office365ListOperation office365ListOperation;

    @Autowired
    private Office365CollectListResultOperation office365CollectListResultOperation;

    @Autowired
    private Office365CollectExtendedInfoOperation office365CollectExtendedInfoOperation;

    @Autowired
    private Office365SearchOperation office365SearchOperation;

    @Autowired
    private Office365DownloadOperation office365DownloadOperation;

    @Autowired
    private Office365ForwardOperation office365ForwardOperation;

    @Autowired
    private Office365RecoveryOperation office365RecoveryOperation;

    /**
     * Holds the Office365SessionContext objects under the "ITEM_RECOVERY_SERVICE" key, looked up
     * by session uuid and, in listSessions, by user id.
     */
    @Autowired
    private EphemeralDataService ephemeralDataService;

    /**
     * Passed only to FlrUtils.wrapListResult when list results are turned into DTOs.
     */
    @Autowired
    private ItemRecoveryResolverService itemRecoveryResolverService;

    /**
     * Turns raw list entries and extended info into the DTOs returned by the public methods.
     */
    @Autowired
    private ItemDtoFactory itemDtoFactory;

    /**
     * This and the next three services are used only by getOffice365DiVidByGuid to find a
     * discovered Office 365 object by guid or site id.
     */
    @Autowired
    private TeamService teamService;
    @Autowired
    private ExchangeMailboxService exchangeMailboxService;
    @Autowired
    private OneDriveService oneDriveService;
    @Autowired
    private SharePointService sharePointService;

    /**
     * Opens a recovery session for a backup or VM target and returns the new session uuid with the
     * id of the open operation, which callers then poll through getOperationStatus.
     */
    @Override
    public FlrCreateResultDto createSession(CreateRequestDto createRequestDto) throws ItemRecoveryManagementException {
        // Validation runs outside the try block, so its exceptions reach the caller as they are
        // rather than wrapped in ItemRecoveryManagementException.
        validateCreateRequest(createRequestDto);

        try {
            // OLR support is always on here, and Boolean.TRUE.equals makes a null appScan count as
            // false instead of failing on unboxing; the user session id comes from the current
            // authentication, not from the DTO.
            final OpenRequest openRequest = new OpenRequest()
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, createRequestDto.getHvType()))
                    .setUserSessionId(AuthenticationInfoService.getUserSessionId())
                    .setType(DtoHelperService.convertTo(ResourceConstants.TYPE.class, createRequestDto.getType()))
                    .setId(createRequestDto.getId())
                    .setSpId(createRequestDto.getSpId())
                    .setOlrSupport(true)
                    .setAppScan(Boolean.TRUE.equals(createRequestDto.getAppScan()))
                    .setApplicationType(DtoHelperService.convertTo(FlrConstants.APP_TYPE.class, createRequestDto.getAppType()))
                    .setProxyTransporterVid(createRequestDto.getProxyTransporterVid())
                    .setSavepointEncryptionPasswordId(createRequestDto.getSpEncryptionPasswordId());
            // The open step runs as a tracked operation; its operation id is what
            // getOperationStatus and remove later look up in the session context.
            final OpenResponse result = runSessionOpenOperation(openRequest);
            return new FlrCreateResultDto(result.getSessionUuid(), result.getOperationId());
        } catch (Throwable t) {
            // Any failure from conversion or the open operation, including Errors, reaches the
            // caller wrapped in one exception type.
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * Checks that the request, hv type and type are present and that both ids pass
     * ValidationUtils.assertValidId before any conversion uses them.
     */
    private void validateCreateRequest(CreateRequestDto createRequestDto) {
        ValidationUtils.assertNotNull(createRequestDto, "common.error.empty.value", "createRequest");
        ValidationUtils.assertNotNull(createRequestDto.getHvType(), "common.error.empty.value", "createRequest.hvType");
        ValidationUtils.assertNotNull(createRequestDto.getType(), "common.error.empty.value", "createRequest.type");
        ValidationUtils.assertValidId(createRequestDto.getId(), "common.error.valid.id", "createRequest.id");
        ValidationUtils.assertValidId(createRequestDto.getSpId(), "common.error.valid.id", "createRequest.spId");
        // Builds the inventory vid from the converted type and id. Only a vid that
        // InventoryTypeService classes as a backup or a VM may be opened; anything else gets
        // FeatureNotSupportedException.
        final String targetVid = InventoryTypeService.toVid(DtoHelperService.convertTo(ResourceConstants.TYPE.class, createRequestDto.getType()), createRequestDto.getId());
        if (!InventoryTypeService.isBackup(targetVid) && !InventoryTypeService.isVm(targetVid)) {
            throw new FeatureNotSupportedException("unsupported source type");
        }
    }

    private OpenResponse runSessionOpenOperation(OpenRequest openRequest) throws ItemRecoveryServiceException {
        return office365SessionOpenOperation.run(openRequest);
    }

    /**
     * Delegates to FlrUtils with the ephemeral store and a null third argument; unlike its
     * siblings, this method does no validation and adds no wrapping of its own.
     */
    @Override
    public FlrSessionStateDto getState(String sessionUuid) throws ItemRecoveryManagementException {
        return FlrUtils.getState(sessionUuid, ephemeralDataService, null);
    }

    /**
     * Returns null when the session exists but has no operation with this id. A session uuid with
     * no stored context ends in a wrapped ItemRecoveryServiceException instead.
     */
    @Override
    public OperationStatusDto getOperationStatus(String sessionUuid, String operationId) throws ItemRecoveryManagementException {
        validateSessionUuidAndOperationId(sessionUuid, operationId);
        try {
            final OperationStatus status = getOperationState(sessionUuid, operationId);
            // The DTO is a snapshot of the operation's state, reason, hint, progress and found
            // count at the moment of the call, so callers must poll again for updates.
            return (Objects.nonNull(status) ? new OperationStatusDto()
                    .setId(status.getOperationId())
                    .setState(DtoHelperService.convertTo(ApiConstants.RECOVERY_OPERATION_STATE.class, status.getState()))
                    .setReason(status.getReason())
                    .setReasonHint(status.getReasonHint())
                    .setProgress(status.getProgress())
                    .setFound(status.getFound()) : null);
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    private void validateSessionUuidAndOperationId(String sessionUuid, String operationId) {
        validateSessionUuid(sessionUuid);
        validateOperationId(operationId);
    }

    private void validateSessionUuid(String sessionUuid) {
        FlrUtils.validateSessionUuid(sessionUuid);
    }

    private void validateOperationId(String operationId) {
        ValidationUtils.assertNotEmpty(operationId, "common.error.empty.value", "operationId");
    }

    /**
     * Builds an OperationStatus from the live operation; a missing operation gives null, and a
     * failure while building it is wrapped in ItemRecoveryServiceException.
     */
    private OperationStatus getOperationState(String sessionUuid, String operationId) throws ItemRecoveryServiceException {
        OperationStatus operationState = null;
        final ItemRecoveryOperation itemRecoveryOperation = getItemRecoveryOperation(sessionUuid, operationId);
        if (Objects.nonNull(itemRecoveryOperation)) {
            try {
                operationState = new OperationStatus(itemRecoveryOperation);
            } catch (Throwable t) {
                throw new ItemRecoveryServiceException(t);
            }
        }
        return operationState;
    }

    /**
     * Looks up the operation under the session's lock, because operations can add or remove
     * entries in the same map from other threads. A null context, meaning a null uuid or operation
     * id, gives null.
     */
    private ItemRecoveryOperation getItemRecoveryOperation(String sessionUuid, String operationId) throws ItemRecoveryServiceException {
        ItemRecoveryOperation itemRecoveryOperation = null;
        final Office365SessionContext office365SessionContext = getOffice365SessionContextCheckingOperationId(sessionUuid, operationId);
        if (Objects.nonNull(office365SessionContext)) {
            try {
                synchronized (office365SessionContext.getLOCK()) {
                    itemRecoveryOperation = office365SessionContext.getOperations().get(operationId);
                }
            } catch (Throwable t) {
                throw new ItemRecoveryServiceException(t);
            }
        }
        return itemRecoveryOperation;
    }

    private Office365SessionContext getOffice365SessionContextCheckingOperationId(String sessionUuid, String operationId) throws ItemRecoveryServiceException {
        // A null operation id short-circuits to null, so no store lookup happens and the caller
        // sees a missing operation rather than an error.
        return (Objects.isNull(operationId) ? null : getOffice365SessionContext(sessionUuid));
    }

    /**
     * Fetches the session context by uuid. A null uuid gives null, while a uuid with nothing
     * stored throws with the localized "no session state" message. The cast assumes the stored
     * entry is an Office365SessionContext; any other type would fail with ClassCastException.
     */
    private Office365SessionContext getOffice365SessionContext(String sessionUuid) throws ItemRecoveryServiceException {
        Office365SessionContext office365SessionContext = null;
        if (Objects.nonNull(sessionUuid)) {
            office365SessionContext = (Office365SessionContext) ephemeralDataService.get("ITEM_RECOVERY_SERVICE", sessionUuid);
            if (Objects.isNull(office365SessionContext)) {
                throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.session.state"));
            }
        }
        return office365SessionContext;
    }

    /**
     * Collects the finished result of an earlier list or search operation. Search results get the
     * search wrapper. Plain lists are wrapped from index 0 up to
     * FLR_MAX_RETURNED_OBJECT_COUNT_LIMIT with the NORMAL filter, and full paths are added only
     * when the listed path is exactly "/".
     */
    @Override
    public FlrListDto<RecoverableItemDto> getListResult(String sessionUuid, String operationId) throws ItemRecoveryManagementException {
        validateSessionUuidAndOperationId(sessionUuid, operationId);
        try {
            final FlrSessionListResult result = runCollectListResultOperation(sessionUuid, operationId);
            return (result.isSearch() ? wrapSearchListResult(result) :
                    wrapListResult(result, 0, CommonConstants.FLR_MAX_RETURNED_OBJECT_COUNT_LIMIT, FlrConstants.LIST_FILTER.NORMAL, "/".equals(result.getPath())));
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * Names in search results are resolved with a new FilesystemObjectNameResolverImpl on each
     * call, and entries are built as PathableRestorableItem.
     */
    private FlrListDto<RecoverableItemDto> wrapSearchListResult(FlrSessionListResult result) {
        return FlrUtils.wrapSearchListResult(result, itemDtoFactory, PathableRestorableItem.class, new FilesystemObjectNameResolverImpl());
    }

    private FlrListDto<RecoverableItemDto> wrapListResult(FlrSessionListResult result, int start, int limit, FlrConstants.LIST_FILTER listFilter, boolean addFullPath) {
        return FlrUtils.wrapListResult(result, start, limit, listFilter, addFullPath, null, itemDtoFactory, itemRecoveryResolverService, null);
    }

    /**
     * Fails with an ItemRecoveryServiceException, wrapped by callers, if the operation or its
     * result can't be collected.
     */
    private FlrSessionListResult runCollectListResultOperation(String sessionUuid, String operationId) throws ItemRecoveryServiceException {
        return office365CollectListResultOperation.run(sessionUuid, operationId);
    }

    /**
     * Lists a path in one call: it starts a list operation, collects its result at once, and
     * always discards the temporary operation afterwards. The start and limit sent in the request
     * stay as given, even null, while the wrapping step uses 0 and
     * FLR_MAX_RETURNED_OBJECT_COUNT_LIMIT in their place.
     */
    @Override
    public FlrListDto<RecoverableItemDto> list(String sessionUuid, @N String path, ApiConstants.RECOVERY_LIST_FILTER listFilter, ApiConstants.RECOVERY_LIST_MODE listMode, @N Integer start,
                                               @N Integer limit) throws ItemRecoveryManagementException {
        validateSessionUuid(sessionUuid);
        try {
            // A null or empty path means the root: for example, "" becomes "/", and the result is
            // then wrapped with full paths.
            path = (!Objects.isNull(path) && !path.isEmpty() ? path : "/");
            String operationId = null;
            final FlrConstants.LIST_FILTER targetListFilter = DtoHelperService.convertTo(FlrConstants.LIST_FILTER.class, listFilter);
            final FlrConstants.LIST_MODE targetListMode = DtoHelperService.convertTo(FlrConstants.LIST_MODE.class, listMode);
            final FlrSessionListResult result;
            try {
                final ListPathRequest request = new ListPathRequest()
                        .setUuid(sessionUuid)
                        .setPath(path)
                        .setListFilter(targetListFilter)
                        .setListMode(targetListMode)
                        .setStart(start)
                        .setLimit(limit);
                // The operation id is stored before collecting, so the finally block can still
                // remove the operation when collecting throws.
                operationId = runListOperation(request);
                result = runCollectListResultOperation(sessionUuid, operationId);
            } finally {
                // the list operation is only needed to produce this result
                if (Objects.nonNull(operationId)) {
                    try {
                        // A failed removal is only reported through the alerter, so it can neither
                        // replace the list result nor mask an exception already thrown from the
                        // try block.
                        removeOperation(sessionUuid, operationId);
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                }
            }
            // Null paging values fall back here: with start null and limit null, wrapping uses 0
            // and FLR_MAX_RETURNED_OBJECT_COUNT_LIMIT.
            return wrapListResult(result, (Objects.isNull(start) ? 0 : start), (Objects.isNull(limit) ? CommonConstants.FLR_MAX_RETURNED_OBJECT_COUNT_LIMIT : limit),
                    targetListFilter, "/".equals(path));
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * Starts extended-info collection for one path and returns whatever string the collect
     * operation returns. The finished data is read later by getExtendedInfoResult, using an
     * operation id.
     */
    @Override
    public String getExtendedInfo(String sessionUuid, String path) throws ItemRecoveryManagementException {
        validateSessionUuid(sessionUuid);
        // An empty path is rejected here by assertNotEmpty, before the root fallback below.
        validatePath(path);
        path = (path.isEmpty() ? "/" : path);
        try {
            return runCollectExtendedInfoOperation(sessionUuid, path);
        } catch (Throwable th) {
            throw new ItemRecoveryManagementException(th);
        }
    }

    private void validatePath(String path) {
        ValidationUtils.assertNotEmpty(path, "common.error.empty.value", "path");
    }

    private String runCollectExtendedInfoOperation(String sessionUuid, String path) throws ItemRecoveryServiceException {
        return office365CollectExtendedInfoOperation.run(sessionUuid, path);
    }


    /**
     * Reads the finished result of an extended-info operation. A missing result, because the
     * operation is unknown or has no result yet, and a result of any other type each throw. The
     * outer catch then wraps those exceptions again.
     */
    @Override
    public OlrGetExtendedInfoResultDto getExtendedInfoResult(String sessionUuid, String operationId) throws ItemRecoveryManagementException {
        validateSessionUuidAndOperationId(sessionUuid, operationId);
        try {
            final Result result = getOperationResult(sessionUuid, operationId);
            if (Objects.isNull(result)) {
                throw new ItemRecoveryManagementException(Lang.get("services.olr.empty.operation.result"));
            }
            if (!(result instanceof OlrCollectExtendedInfoResult)) {
                throw new ItemRecoveryManagementException(Lang.get("services.olr.wrong.operation.result.type"));
            }
            // Only the info part of OlrCollectExtendedInfoResult is converted; itemDtoFactory
            // builds the DTO that goes into the response.
            final OlrExtendedInfoDto infoDto = itemDtoFactory.createExtendedInfo(((OlrCollectExtendedInfoResult) result).getInfo());
            return new OlrGetExtendedInfoResultDto(infoDto);
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * The operation is found under the session lock, but getResult is then called after the lock
     * is released; an unknown operation gives null.
     */
    private Result getOperationResult(String sessionUuid, String operationId) throws ItemRecoveryServiceException {
        Result operationResult = null;
        final ItemRecoveryOperation itemRecoveryOperation = getItemRecoveryOperation(sessionUuid, operationId);
        if (Objects.nonNull(itemRecoveryOperation)) {
            try {
                operationResult = itemRecoveryOperation.getResult();
            } catch (Throwable t) {
                throw new ItemRecoveryServiceException(t);
            }
        }
        return operationResult;
    }

    private String runListOperation(ListPathRequest listPathRequest) throws ItemRecoveryServiceException {
        return office365ListOperation.run(listPathRequest);
    }

    /**
     * Starts a search in the session under the given path and returns the search operation's
     * string result.
     */
    @Override
    public String search(SearchRequest searchRequest) throws ItemRecoveryManagementException {
        validateSearchRequest(searchRequest);
        try {
            TypedDataFilter filter = searchRequest.getFilter();
            // Clamps the result count into range, changing the caller's filter object. For
            // example, a count of 0, a negative count, or one above FLR_MAX_SEARCH_RESULTS each
            // become FLR_MAX_SEARCH_RESULTS; a count within range stays as it is.
            if (filter.getCount() <= 0 || filter.getCount() > CommonConstants.FLR_MAX_SEARCH_RESULTS) {
                filter.setCount(CommonConstants.FLR_MAX_SEARCH_RESULTS);
            }
            return runSearchOperation(searchRequest.getSessionUuid(), searchRequest.getPath(), filter);
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * Removes one operation from a session. If the operation is unknown or is a session-open
     * operation, nothing is removed and no error is raised.
     */
    @Override
    public void remove(String sessionUuid, String operationId) throws ItemRecoveryManagementException {
        validateSessionUuidAndOperationId(sessionUuid, operationId);
        try {
            removeOperation(sessionUuid, operationId);
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * Only the request, session uuid and filter are required; the path may be null and is passed
     * on as it is.
     */
    private void validateSearchRequest(SearchRequest searchRequest) {
        ValidationUtils.assertNotNull(searchRequest, "common.error.empty.value", "searchRequest");
        ValidationUtils.assertNotEmpty(searchRequest.getSessionUuid(), "common.error.empty.value", "sessionUuid");
        ValidationUtils.assertNotNull(searchRequest.getFilter(), "common.error.empty.value", "filter");
    }

    private String runSearchOperation(String sessionUuid, String path, TypedDataFilter typedDataFilter) throws ItemRecoveryServiceException {
        return office365SearchOperation.run(sessionUuid, path, typedDataFilter);
    }

    /**
     * Returns false without touching the store when either id is null. A missing session context
     * throws, and that exception is wrapped in ItemRecoveryServiceException.
     */
    private boolean removeOperation(String sessionUuid, String operationId) throws ItemRecoveryServiceException {
        if (!Objects.isNull(sessionUuid) && !Objects.isNull(operationId)) {
            try {
                return doRemove(getOffice365SessionContext(sessionUuid), operationId);
            } catch (Throwable t) {
                throw new ItemRecoveryServiceException(t);
            }
        }
        return false;
    }

    /**
     * Returns true only when an operation was actually removed. The lookup, type check, stop flag
     * and removal all happen in one block under the session lock, so no other thread can change
     * the map in between.
     */
    private boolean doRemove(Office365SessionContext office365SessionContext, String operationId) {
        synchronized (office365SessionContext.getLOCK()) {
            final Map<String, ItemRecoveryOperation> operations = office365SessionContext.getOperations();
            final ItemRecoveryOperation op = operations.get(operationId);
            if (Objects.isNull(op)) {
                return false;
            }
            final Request request = op.getRequest();
            // session open operations are never removed
            if (request instanceof OlrOpenRequest || request instanceof FlrOpenRequest) {
                return false;
            }
            if (Objects.nonNull(request)) {
                // The stop flag is set before the entry is dropped, so an operation still running
                // on its request object can see that it should end.
                request.setStop(true);
            }
            // Removal uses the operation's own id, which is the key the lookup just matched.
            operations.remove(op.getId());
            return true;
        }
    }

    /**
     * Sends the selected items by email through an asynchronous forward operation and returns the
     * operation's string result. The client's UTC offset in milliseconds becomes a fixed zone; for
     * example, 3600000 gives +01:00.
     */
    @Override
    public String forward(ForwardRequest request) throws ItemRecoveryManagementException {
        validateForwardRequest(request);
        try {
            String resultingFilename = null;
            final DateTimeZone clientZone = DateTimeZone.forOffsetMillis(request.getClientTimeOffsetToUtc());
            // Only packed forwards get a generated file name: the current time in the client's
            // zone is rendered with the 12-hour timestamp format, inserted into the localized
            // file-name text, and made into a file name with "-" as the separator.
            if (request.isPack()) {
                final DateTime nowTz = new DateTime().withZone(clientZone);
                final String dateStr = RenderingUtils.prettyDate(nowTz.withZone(clientZone), LocaleUtils.getTimestampFormat12());
                resultingFilename = RenderingUtils.renderFilename(Lang.get("services.flr.file.name", dateStr), "-");
            }
            // A missing encoding falls back to DEFAULT before it is converted to the internal
            // ENCODING enum.
            final DownloadRequest.ENCODING encoding = Objects.nonNull(request.getEncoding()) ? request.getEncoding() : DownloadRequest.ENCODING.DEFAULT;
            final ItemForwardRequest forwardRequest = (ItemForwardRequest) new ItemForwardRequest()
                    .setSessionUuid(request.getSessionUuid())
                    .setBody(request.getBody())
                    .setTo(request.getTo())
                    .setCc(request.getCc())
                    .setPaths(request.getPaths())
                    .setNames(request.getNames())
                    .setResultingFilename(resultingFilename)
                    .setSubject(request.getSubject())
                    .setClientTimeZone(clientZone)
                    .setPack(request.isPack())
                    .setOptions(request.getOptions())
                    .setEncoding(DtoHelperService.convertTo(ItemDownloadRequest.ENCODING.class, encoding))
                    .setOriginPaths(request.getPaths())
                    .setAsync(true);
            return runForwardOperation(forwardRequest);
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * Recipients, subject, names and paths must all be non-empty; the client time offset is not
     * checked here.
     */
    private void validateForwardRequest(ForwardRequest forwardRequest) {
        ValidationUtils.assertNotNull(forwardRequest, "common.error.empty.value", "request");
        ValidationUtils.assertNotEmpty(forwardRequest.getSessionUuid(), "common.error.empty.value", "request.sessionUuid");
        ValidationUtils.assertNotEmpty(forwardRequest.getTo(), "common.error.empty.value", "request.to");
        ValidationUtils.assertNotEmpty(forwardRequest.getSubject(), "common.error.empty.value", "request.subject");
        ValidationUtils.assertNotEmpty(forwardRequest.getNames(), "common.error.empty.value", "request.names");
        ValidationUtils.assertNotEmpty(forwardRequest.getPaths(), "common.error.empty.value", "request.paths");
    }

    private String runForwardOperation(ItemForwardRequest forwardRequest) throws ItemRecoveryServiceException {
        return office365ForwardOperation.run(forwardRequest);
    }

    /**
     * Creates the output file and a stream to it, runs the download operation writing into that
     * stream, and returns the file. The file name is built from the requested name, the client's
     * UTC offset and the 12-hour timestamp format.
     */
    @Override
    public File download(DownloadRequest downloadRequest) throws ItemRecoveryManagementException {
        validateDownloadRequest(downloadRequest);
        try {
            final File outputFile = DownloadUtils.getOutputFile(downloadRequest.getFileName(), downloadRequest.getClientTimeOffsetToUtc(), LocaleUtils.getTimestampFormat12(), "services.flr.file.name");
            final OutputStream stream = DownloadUtils.createOutputStream(outputFile, downloadRequest.getFileName(), downloadRequest.getClientTimeOffsetToUtc(), LocaleUtils.getTimestampFormat12(),
                    "services.flr.file.name");
            // A missing encoding falls back to DEFAULT before conversion.
            final DownloadRequest.ENCODING encoding = (downloadRequest.getEncoding() != null ? downloadRequest.getEncoding() : DownloadRequest.ENCODING.DEFAULT);

            // The caller address comes from the current call context; a loopback caller is
            // replaced by this server's host name before it is passed on as the request's host
            // name.
            String callerAddress = CallContext.getCallMetadata().getCallerAddress();
            if (NetUtils.isLocalHost(callerAddress)) {
                callerAddress = NetUtils.getHostname();
            }
            final ItemDownloadRequest itemDownloadRequest = new ItemDownloadRequest()
                    .setPack(downloadRequest.isPack())
                    .setStream(stream)
                    .setPaths(downloadRequest.getPaths())
                    .setUuid(downloadRequest.getSessionUuid())
                    .setClientTimeZone(DateTimeZone.forOffsetMillis(downloadRequest.getClientTimeOffsetToUtc()))
                    .setOptions(downloadRequest.getOptions())
                    .setEncoding(DtoHelperService.convertTo(ItemDownloadRequest.ENCODING.class, encoding))
                    .setOriginPaths(downloadRequest.getPaths())
                    .setHostname(callerAddress);

            runDownloadOperation(itemDownloadRequest);
            return outputFile;
        } catch (Exception e) {
            throw new ItemRecoveryManagementException(e);
        }
    }

    /**
     * The client time offset is required here, because it feeds both the output file name and the
     * download's client time zone.
     */
    private void validateDownloadRequest(DownloadRequest downloadRequest) {
        ValidationUtils.assertNotNull(downloadRequest, "common.error.empty.value", "request");
        ValidationUtils.assertNotEmpty(downloadRequest.getSessionUuid(), "common.error.empty.value", "request.sessionUuid");
        ValidationUtils.assertNotEmpty(downloadRequest.getPaths(), "common.error.empty.value", "request.paths");
        ValidationUtils.assertNotNull(downloadRequest.getClientTimeOffsetToUtc(), "common.error.empty.value", "request.clientTimeOffsetToUtc");
    }

    private void runDownloadOperation(ItemDownloadRequest itemDownloadRequest) throws ItemRecoveryServiceException {
        office365DownloadOperation.run(itemDownloadRequest);
    }

    /**
     * Closes a session through an asynchronous close operation; the force flag is passed through
     * unchanged.
     */
    @Override
    public void closeSession(String sessionUuid, boolean force) throws ItemRecoveryManagementException {
        validateSessionUuid(sessionUuid);
        try {
            final CloseRequest closeRequest = new CloseRequest().setSessionUuid(sessionUuid).setForce(force)
                    .setAsync(true);
            runCloseOperation(closeRequest);
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * Passes the recovery request straight to the recovery operation, with no validation or
     * exception wrapping in this class.
     */
    @Override
    public void recover(Office365RecoveryRequest office365RecoveryRequest) throws ItemRecoveryManagementException {
        runRecoveryOperation(office365RecoveryRequest);
    }

    private void runRecoveryOperation(Office365RecoveryRequest office365RecoveryRequest) throws ItemRecoveryManagementException {
        office365RecoveryOperation.run(office365RecoveryRequest);
    }

    private void runCloseOperation(CloseRequest closeRequest) throws ItemRecoveryServiceException {
        office365SessionCloseOperation.run(closeRequest);
    }

    /**
     * Lists the current user's Office 365 sessions from the ephemeral store; contexts of other
     * types under the same key are skipped. The age is the number of whole seconds from the
     * session's start to now; for example, a session started at 10:00:00 and read at 10:02:30
     * gives 150.
     */
    @Override
    public List<SessionInfo> listSessions() {
        final List<SessionInfo> sessionInfoList = new ArrayList<>();
        final List<Object> contexts = ephemeralDataService.getAllForUser("ITEM_RECOVERY_SERVICE", BasicAccountInfo.create().getUserId());
        final DateTime now = DatetimeUtils.getCurrentDatetime();
        for (Object context : contexts) {
            if (context instanceof Office365SessionContext) {
                sessionInfoList.add(new SessionInfo(((Office365SessionContext) context).getUuid(), SessionInfo.TYPE.OFFICE_365, ((Office365SessionContext) context).getSpUuid(),
                        Seconds.secondsBetween(((Office365SessionContext) context).getStartDate(), now).getSeconds(), null));
            }
        }
        return sessionInfoList;
    }
    /**
     * Maps a guid to the inventory vid of the matching discovered Office 365 object, inside a
     * read-only transaction. When no object is found the method returns an empty string, not null.
     * Any failure, including an unsupported app type, comes back wrapped in
     * ItemRecoveryManagementException.
     */
    @Override
    @Transactional(readOnly = true)
    public String getOffice365DiVidByGuid(String guid, ApiConstants.RECOVERY_APP_TYPE appType) throws ItemRecoveryManagementException {
        try {
            String office365Vid="";
            switch (appType) {
                case EXCHANGE:
                    ExchangeMailbox exchangeMailbox = exchangeMailboxService.getMailboxByGuid(guid);
                    if(exchangeMailbox!=null) {
                        Office365DiscoveryItem di = exchangeMailbox.getDiscoveryItem();
                        office365Vid = InventoryTypeService.toVid(di);
                    }
                    break;
                // Groups are looked up as Exchange mailboxes too, but a mailbox whose owner type
                // is USER is left out, so a user mailbox guid gives an empty result here.
                case O365_GROUP:
                    ExchangeMailbox groupMailbox = exchangeMailboxService.getMailboxByGuid(guid);
                    if(groupMailbox!=null && !groupMailbox.getOwnerType().equals(Office365Constants.OWNER_TYPE.USER)) {
                        Office365DiscoveryItem di = groupMailbox.getDiscoveryItem();
                        office365Vid = InventoryTypeService.toVid(di);
                    }
                    break;
                case O365_TEAMS:
                    Team team = teamService.getByGuid(guid);
                    if(team!=null) {
                        Office365DiscoveryItem di = team.getDiscoveryItem();
                        office365Vid = InventoryTypeService.toVid(di);
                    }
                    break;
                case ONE_DRIVE:
                    OneDrive oneDrive = oneDriveService.getByGuid(guid);
                    if(oneDrive!=null) {
                        Office365DiscoveryItem di = oneDrive.getDiscoveryItem();
                        office365Vid = InventoryTypeService.toVid(di);
                    }
                    break;
                // SharePoint sites are found by site id, not by guid; the value passed in as guid
                // is used as that site id.
                case SHARE_POINT:
                    SharePoint sharePoint = sharePointService.getBySiteId(guid);
                    if(sharePoint!=null) {
                        Office365DiscoveryItem di = sharePoint.getDiscoveryItem();
                        office365Vid = InventoryTypeService.toVid(di);
                    }
                    break;
                // Any other app type is unsupported; the exception is thrown inside the try block,
                // so it too comes back wrapped.
                default:
                    throw new FeatureNotSupportedException("Feature not supported type: " + appType);
            }
            return office365Vid;
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }
}
