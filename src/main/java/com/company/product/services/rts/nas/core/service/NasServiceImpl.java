/*
 * Serves file-level item recovery for NAS sources: each public method validates its DTO, turns it
 * into an internal request and hands it to one of the injected operation beans for opening,
 * listing, collecting results, searching, downloading, forwarding, closing or recovering.
 * Per-session state is a NasSessionContext held in EphemeralDataService under
 * "ITEM_RECOVERY_SERVICE", keyed by session UUID, and its operations map is read and changed only
 * while holding the context's LOCK. A caller first opens a session with createSession; lookups for
 * any session UUID with no stored context fail with an error. Operations started by search are
 * later read back through getListResult and dropped with remove. Most public methods wrap any
 * failure in ItemRecoveryManagementException.
 */
package com.company.product.services.rts.nas.core.service;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.flr.model.FlrFsObject;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.olr.call.OlrOpenRequest;
import com.company.product.api.services.recovery.ItemRecoveryManagementException;
import com.company.product.api.services.recovery.RtsItemRecoveryException;
import com.company.product.api.services.recovery.call.CreateRequestDto;
import com.company.product.api.services.recovery.call.DownloadRequest;
import com.company.product.api.services.recovery.call.ForwardRequest;
import com.company.product.api.services.recovery.call.NasRecoveryRequest;
import com.company.product.api.services.recovery.call.SearchRequest;
import com.company.product.api.services.recovery.dto.FlrCreateResultDto;
import com.company.product.api.services.recovery.dto.FlrListDto;
import com.company.product.api.services.recovery.dto.FlrSessionStateDto;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.direct.server.controller.CallContext;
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
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OperationStatus;
import com.company.product.services.flr.core.operations.FlrCollectExtendedInfoOperation;
import com.company.product.services.flr.core.operations.FlrCollectListResultOperation;
import com.company.product.services.flr.facade.ItemDtoFactory;
import com.company.product.services.i18n.Lang;
import com.company.product.services.nas.core.operation.NasSearchOperation;
import com.company.product.services.rts.nas.core.operations.NasDownloadOperation;
import com.company.product.services.rts.nas.core.operations.NasForwardOperation;
import com.company.product.services.rts.nas.core.operations.NasListOperation;
import com.company.product.services.rts.nas.core.operations.NasSessionCloseOperation;
import com.company.product.services.rts.nas.core.operations.NasSessionOpenOperation;
import com.company.product.services.rts.nas.core.session.NasSessionContext;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.operations.NasRecoveryOperation;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.ui.api.filter.TypedDataFilter;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.io.File;
import java.io.OutputStream;
import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import static com.company.product.services.authentication.core.AuthenticationInfoService.getUserSessionId;
import static com.company.product.services.inventory.core.type.InventoryTypeService.isBackup;
import static com.company.product.services.inventory.core.type.InventoryTypeService.isVm;
import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;
import static com.company.product.services.multitenancy.util.DownloadUtils.createOutputStream;
import static com.company.product.services.multitenancy.util.DownloadUtils.getOutputFile;
import static com.company.product.utils.LocaleUtils.getTimestampFormat12;
import static com.company.product.utils.NetUtils.getHostname;
import static com.company.product.utils.NetUtils.isLocalHost;
import static com.company.product.utils.ValidationUtils.assertNotEmpty;
import static com.company.product.utils.ValidationUtils.assertNotNull;
import static com.company.product.utils.ValidationUtils.assertValidId;

/**
 * Spring singleton whose only fields are injected beans; everything that varies per session lives
 * in the ephemeral store, so concurrent calls share state only through each session's context and
 * its lock.
 */
@Service
public class NasServiceImpl implements NasService {

    /**
     * Used only by list, to report a failed cleanup of its temporary operation without replacing
     * the list result or the original exception.
     */
    @Autowired
    @Qualifier(value = "AlerterFlr")
    private Alerter alerter;
    @Autowired
    private NasSessionCloseOperation nasSessionCloseOperation;
    @Autowired
    private NasSessionOpenOperation nasSessionOpenOperation;
    @Autowired
    private NasListOperation nasListOperation;
    /**
     * Shared by list and getListResult: given a session UUID and an operation id, it returns the
     * result that a list or search operation produced.
     */
    @Autowired
    private FlrCollectListResultOperation flrCollectListResultOperation;
    @Autowired
    private FlrCollectExtendedInfoOperation flrCollectExtendedInfoOperation;
    @Autowired
    private NasSearchOperation nasSearchOperation;
    @Autowired
    private NasDownloadOperation nasDownloadOperation;
    @Autowired
    private NasForwardOperation nasForwardOperation;
    @Autowired
    private NasRecoveryOperation nasRecoveryOperation;
    /**
     * Holds the NasSessionContext for each open session under the "ITEM_RECOVERY_SERVICE"
     * namespace; getState passes it to FlrUtils, and the other lookups read it directly.
     */
    @Autowired
    private EphemeralDataService ephemeralDataService;
    @Autowired
    private ItemRecoveryResolverService itemRecoveryResolverService;
    /**
     * Converts result entries into RecoverableItemDto objects, for both plain listing and search
     * wrapping.
     */
    @Autowired
    private ItemDtoFactory itemDtoFactory;

    /**
     * Opens a browsing session and returns its UUID together with the id of the open operation,
     * which the caller can poll through getOperationStatus. Validation runs before the try, so its
     * assertion errors reach the caller unwrapped, while any later failure is wrapped.
     */
    @Override
    public FlrCreateResultDto createSession(CreateRequestDto createRequestDto) throws ItemRecoveryManagementException {
        validateCreateRequest(createRequestDto);
        try {
            // OLR support is always off here. appScan is true only for an explicit Boolean.TRUE,
            // so null becomes false. A null application type becomes APP_TYPE.NONE rather than
            // being converted.
            OpenRequest openRequest = new OpenRequest()
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, createRequestDto.getHvType()))
                    .setUserSessionId(getUserSessionId())
                    .setType(DtoHelperService.convertTo(ResourceConstants.TYPE.class, createRequestDto.getType()))
                    .setId(createRequestDto.getId())
                    .setSpId(createRequestDto.getSpId())
                    .setOlrSupport(false)
                    .setAppScan(Boolean.TRUE.equals(createRequestDto.getAppScan()))
                    .setApplicationType(createRequestDto.getAppType() != null ? DtoHelperService.convertTo(
                            FlrConstants.APP_TYPE.class, createRequestDto.getAppType()) : FlrConstants.APP_TYPE.NONE)
                    .setProxyTransporterVid(createRequestDto.getProxyTransporterVid())
                    .setSavepointEncryptionPasswordId(createRequestDto.getSpEncryptionPasswordId());
            OpenResponse result = runSessionOpenOperation(openRequest);
            return new FlrCreateResultDto(result.getSessionUuid(), result.getOperationId());
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * Checks that the DTO and its types are present and both ids are valid, then requires the
     * source to be a backup or a VM; any other source type raises FeatureNotSupportedException.
     */
    private void validateCreateRequest(CreateRequestDto createRequestDto) {
        assertNotNull(createRequestDto, "common.error.empty.value", "createRequest");
        assertNotNull(createRequestDto.getHvType(), "common.error.empty.value", "createRequest.hvType");
        assertNotNull(createRequestDto.getType(), "common.error.empty.value", "createRequest.type");
        assertValidId(createRequestDto.getId(), "common.error.valid.id", "createRequest.id");
        assertValidId(createRequestDto.getSpId(), "common.error.valid.id", "createRequest.spId");
        // The converted resource type and the id are combined into a vid so that the inventory
        // type checks below can classify the source.
        String targetVid = toVid(DtoHelperService.convertTo(ResourceConstants.TYPE.class, createRequestDto.getType()),
                createRequestDto.getId());
        if (!isBackup(targetVid) && !isVm(targetVid)) {
            throw new FeatureNotSupportedException("unsupported source type");
        }
    }

    private OpenResponse runSessionOpenOperation(OpenRequest openRequest) throws ItemRecoveryServiceException {
        return nasSessionOpenOperation.run(openRequest);
    }

    /**
     * Does no local validation and no wrapping; FlrUtils reads the session state straight from the
     * ephemeral store, passing null as the third argument.
     */
    @Override
    public FlrSessionStateDto getState(String sessionUuid) throws ItemRecoveryManagementException {
        return FlrUtils.getState(sessionUuid, ephemeralDataService, null);
    }

    /**
     * Returns null rather than failing when the session exists but no operation has that id, for
     * example after remove or after list has cleaned up its own operation. A missing session
     * raises an error instead.
     */
    @Override
    public OperationStatusDto getOperationStatus(String sessionUuid, String operationId)
            throws ItemRecoveryManagementException {
        validateSessionUuidAndOperationId(sessionUuid, operationId);
        try {
            OperationStatus status = getOperationState(sessionUuid, operationId);
            // Copies id, state, reason, hint, progress and found count from the snapshot,
            // converting the internal state enum to the API enum.
            return Objects.nonNull(status)
                    ? new OperationStatusDto()
                            .setId(status.getOperationId())
                            .setState(DtoHelperService.convertTo(ApiConstants.RECOVERY_OPERATION_STATE.class,
                                    status.getState()))
                            .setReason(status.getReason())
                            .setReasonHint(status.getReasonHint())
                            .setProgress(status.getProgress())
                            .setFound(status.getFound())
                    : null;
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
        assertNotEmpty(operationId, "common.error.empty.value", "operationId");
    }

    /**
     * Builds an OperationStatus snapshot from the live operation; a failure inside that
     * constructor is rethrown as ItemRecoveryServiceException.
     */
    private OperationStatus getOperationState(String sessionUuid, String operationId)
            throws ItemRecoveryServiceException {
        OperationStatus operationState = null;
        ItemRecoveryOperation itemRecoveryOperation = getItemRecoveryOperation(sessionUuid, operationId);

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
     * Reads the operation while holding the session lock, the same lock doRemove holds when it
     * changes the map, so lookup and removal never interleave.
     */
    private ItemRecoveryOperation getItemRecoveryOperation(String sessionUuid, String operationId)
            throws ItemRecoveryServiceException {
        ItemRecoveryOperation itemRecoveryOperation = null;
        NasSessionContext nasSessionContext = getNasSessionContextCheckingOperationId(sessionUuid, operationId);

        if (Objects.nonNull(nasSessionContext)) {
            try {
                synchronized (nasSessionContext.getLOCK()) {
                    itemRecoveryOperation = nasSessionContext.getOperations().get(operationId);
                }
            } catch (Throwable t) {
                throw new ItemRecoveryServiceException(t);
            }
        }
        return itemRecoveryOperation;
    }

    /**
     * A null operation id short-circuits to a null context, so no session lookup happens and the
     * callers end up returning null.
     */
    private NasSessionContext getNasSessionContextCheckingOperationId(String sessionUuid, String operationId)
            throws ItemRecoveryServiceException {
        return Objects.isNull(operationId) ? null : getNasSessionContext(sessionUuid);
    }

    /**
     * A null UUID yields null without error, but a non-null UUID with no stored context throws.
     * Callers therefore treat "no id" as absent and "unknown session" as a failure.
     */
    private NasSessionContext getNasSessionContext(String sessionUuid) throws ItemRecoveryServiceException {
        NasSessionContext nasSessionContext = null;
        if (Objects.nonNull(sessionUuid)) {
            nasSessionContext = (NasSessionContext) ephemeralDataService.get("ITEM_RECOVERY_SERVICE",
                    sessionUuid);
            if (Objects.isNull(nasSessionContext)) {
                throw new ItemRecoveryServiceException(Lang.get("services.nas.error.no.session.state"));
            }
        }
        return nasSessionContext;
    }

    /**
     * Collects the result of an earlier list or search operation without removing that operation,
     * unlike list. Search results are wrapped with the session's name resolver. Plain list results
     * are wrapped from index 0 up to FLR_MAX_RETURNED_OBJECT_COUNT_LIMIT with the NORMAL filter,
     * and full paths are added only when the listed path is "/".
     */
    @Override
    public FlrListDto<RecoverableItemDto> getListResult(String sessionUuid, String operationId)
            throws ItemRecoveryManagementException {
        validateSessionUuidAndOperationId(sessionUuid, operationId);

        try {
            FlrSessionListResult result = runCollectListResultOperation(sessionUuid, operationId);
            // The context is fetched again after collecting so that its resolver can be used; a
            // missing context fails here with the flr message key rather than the nas key.
            NasSessionContext context = (NasSessionContext) ephemeralDataService.get("ITEM_RECOVERY_SERVICE",
                    sessionUuid);
            if (Objects.isNull(context)) {
                throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.session.state"));
            }
            FilesystemObjectNameResolver resolver = context.getResolver();
            return result.isSearch()
                    ? wrapSearchListResult(result, resolver)
                    : wrapListResult(result, 0, CommonConstants.FLR_MAX_RETURNED_OBJECT_COUNT_LIMIT, FlrConstants.LIST_FILTER.NORMAL, "/".equals(result.getPath()));
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    private FlrListDto<RecoverableItemDto> wrapSearchListResult(FlrSessionListResult result,
            FilesystemObjectNameResolver resolver) {
        return FlrUtils.wrapSearchListResult(result, itemDtoFactory, FlrFsObject.class, resolver);
    }

    private FlrListDto<RecoverableItemDto> wrapListResult(FlrSessionListResult result, int start, int limit,
            FlrConstants.LIST_FILTER listFilter, boolean addFullPath) {
        return FlrUtils.wrapListResult(result, start, limit, listFilter, addFullPath, null, itemDtoFactory,
                itemRecoveryResolverService, null);
    }

    private FlrSessionListResult runCollectListResultOperation(String sessionUuid, String operationId)
            throws ItemRecoveryServiceException {
        return flrCollectListResultOperation.run(sessionUuid, operationId);
    }

    /**
     * Runs a listing synchronously: it starts a list operation, collects its result at once, and
     * then removes that operation in finally so that it does not stay in the session map. A null
     * or empty path means the root "/".
     */
    @Override
    public FlrListDto<RecoverableItemDto> list(String sessionUuid, @N String path,
            ApiConstants.RECOVERY_LIST_FILTER listFilter, ApiConstants.RECOVERY_LIST_MODE listMode, @N Integer start,
            @N Integer limit) throws ItemRecoveryManagementException, RtsItemRecoveryException {
        this.validateSessionUuid(sessionUuid);
        try {
            path = !Objects.isNull(path) && !path.isEmpty() ? path : "/";
            // Stays null if starting the list operation throws; the finally block then has nothing
            // to remove.
            String operationId = null;
            FlrConstants.LIST_FILTER targetListFilter = DtoHelperService.convertTo(FlrConstants.LIST_FILTER.class,
                    listFilter);
            FlrConstants.LIST_MODE targetListMode = DtoHelperService.convertTo(FlrConstants.LIST_MODE.class, listMode);
            FlrSessionListResult result;
            // start and limit go into the request as given, possibly null; defaults are applied
            // only when wrapping the result below.
            try {
                ListPathRequest request = new ListPathRequest()
                        .setUuid(sessionUuid)
                        .setPath(path)
                        .setListFilter(targetListFilter)
                        .setListMode(targetListMode)
                        .setStart(start)
                        .setLimit(limit);
                operationId = this.runListOperation(request);
                result = this.runCollectListResultOperation(sessionUuid, operationId);
            } finally {
                // Removal errors are only alerted, so a cleanup failure neither hides the
                // collected result nor replaces an exception already thrown by the list or collect
                // step.
                if (Objects.nonNull(operationId)) {
                    try {
                        removeOperation(sessionUuid, operationId);
                    } catch (Throwable t) {
                        this.alerter.error(t);
                    }
                }
            }
            // Null paging values fall back to 0 and FLR_MAX_RETURNED_OBJECT_COUNT_LIMIT. For
            // example, start=null and limit=null wrap from 0 up to that limit, while start=20 and
            // limit=50 pass through unchanged. Full paths are added only for a root listing.
            return this.wrapListResult(result, Objects.isNull(start) ? 0 : start, Objects.isNull(limit) ? CommonConstants.FLR_MAX_RETURNED_OBJECT_COUNT_LIMIT : limit,
                    targetListFilter, "/".equals(path));
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    private void validatePath(String path) {
        assertNotEmpty(path, "common.error.empty.value", "path");
    }

    private String runCollectExtendedInfoOperation(String sessionUuid, String path)
            throws ItemRecoveryServiceException {
        return flrCollectExtendedInfoOperation.run(sessionUuid, path);
    }

    private Result getOperationResult(String sessionUuid, String operationId) throws ItemRecoveryServiceException {
        Result operationResult = null;
        ItemRecoveryOperation itemRecoveryOperation = getItemRecoveryOperation(sessionUuid, operationId);
        if (Objects.nonNull(itemRecoveryOperation)) {
            try {
                operationResult = itemRecoveryOperation.getResult();
            } catch (Throwable t) {
                throw new ItemRecoveryServiceException(t);
            }
        }
        return operationResult;
    }

    /**
     * Returns the id of the started list operation, which is then used to collect its result.
     */
    private String runListOperation(ListPathRequest listPathRequest) throws ItemRecoveryServiceException {
        return nasListOperation.run(listPathRequest);
    }

    /**
     * Starts a search and returns its operation id; the caller later reads the hits through
     * getListResult. The request's path is passed on without validation.
     */
    @Override
    public String search(SearchRequest searchRequest) throws ItemRecoveryManagementException {
        validateSearchRequest(searchRequest);
        try {
            TypedDataFilter filter = searchRequest.getFilter();
            // Clamps the requested count: a count of 0, a negative count, or one above
            // FLR_MAX_SEARCH_RESULTS becomes FLR_MAX_SEARCH_RESULTS, and any value in between is
            // kept. The caller's filter object is changed in place.
            if (filter.getCount() <= 0 || filter.getCount() > CommonConstants.FLR_MAX_SEARCH_RESULTS) {
                filter.setCount(CommonConstants.FLR_MAX_SEARCH_RESULTS);
            }
            return runSearchOperation(searchRequest.getSessionUuid(), searchRequest.getPath(), filter);
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * Public removal reports no outcome: an unknown operation id or a protected session-open
     * operation is silently left alone, while a missing session surfaces as a wrapped exception.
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

    private void validateSearchRequest(SearchRequest searchRequest) {
        assertNotNull(searchRequest, "common.error.empty.value", "searchRequest");
        assertNotEmpty(searchRequest.getSessionUuid(), "common.error.empty.value", "sessionUuid");
        assertNotNull(searchRequest.getFilter(), "common.error.empty.value", "filter");
    }

    private String runSearchOperation(String sessionUuid, String path, TypedDataFilter typedDataFilter)
            throws ItemRecoveryServiceException {
        return nasSearchOperation.run(sessionUuid, path, typedDataFilter);
    }

    /**
     * Returns false for a null UUID or operation id. An unknown session, or any failure during
     * removal, is rethrown as ItemRecoveryServiceException.
     */
    private boolean removeOperation(String sessionUuid, String operationId) throws ItemRecoveryServiceException {
        if (Objects.isNull(sessionUuid) || Objects.isNull(operationId)) {
            return false;
        }
        try {
            return doRemove(getNasSessionContext(sessionUuid), operationId);
        } catch (Throwable t) {
            throw new ItemRecoveryServiceException(t);
        }
    }

    /**
     * Holds the session lock for the whole check-and-remove, so a concurrent lookup sees the
     * operation either fully present or gone.
     */
    private boolean doRemove(NasSessionContext nasSessionContext, String operationId) {
        synchronized (nasSessionContext.getLOCK()) {
            Map<String, ItemRecoveryOperation> operations = nasSessionContext.getOperations();
            ItemRecoveryOperation op = operations.get(operationId);
            if (Objects.isNull(op)) {
                return false;
            }
            // FLR and OLR open requests are never removed, so that the session's open operation
            // stays available.
            Request request = op.getRequest();
            // session open operations are kept
            if (request instanceof OlrOpenRequest || request instanceof FlrOpenRequest) {
                return false;
            }
            // The stop flag is set before the operation leaves the map, so work still running for
            // it can observe the request to stop. Operations without a request are removed without
            // a signal.
            if (Objects.nonNull(request)) {
                request.setStop(true);
            }
            // The entry is removed under the operation's own id, not under the key that was used
            // to look it up.
            operations.remove(op.getId());
            return true;
        }
    }

    /**
     * Sends the selected items by mail asynchronously through the forward operation. Paths are
     * passed both as paths and as origin paths, and a missing encoding falls back to DEFAULT.
     */
    @Override
    public void forward(ForwardRequest request) throws ItemRecoveryManagementException {
        validateForwardRequest(request);
        try {
            String resultingFilename = null;
            // The client offset is in milliseconds; for example, 3600000 gives a fixed zone of
            // UTC+01:00, which is used both for naming and for the request's time zone.
            DateTimeZone clientZone = DateTimeZone.forOffsetMillis(request.getClientTimeOffsetToUtc());
            // Only packed forwards get a generated file name: the current time in the client zone
            // is rendered with the 12-hour timestamp format, put into the "services.flr.file.name"
            // message, and made filename-safe with "-". Unpacked forwards leave the name null.
            if (request.isPack()) {
                DateTime nowTz = new DateTime().withZone(clientZone);
                String dateStr = RenderingUtils.prettyDate(nowTz.withZone(clientZone),
                        getTimestampFormat12());
                resultingFilename = RenderingUtils.renderFilename(Lang.get("services.flr.file.name", dateStr), "-");
            }

            DownloadRequest.ENCODING encoding = Objects.nonNull(request.getEncoding())
                    ? request.getEncoding()
                    : DownloadRequest.ENCODING.DEFAULT;

            ItemForwardRequest forwardRequest = (ItemForwardRequest) new ItemForwardRequest()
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
                    .setPathObjects(request.getPathObjects())
                    .setAsync(true);

            runForwardOperation(forwardRequest);
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * Requires a session, a recipient, a subject, and non-empty names and paths; cc, body and
     * client offset are not checked here.
     */
    private void validateForwardRequest(ForwardRequest forwardRequest) {
        assertNotNull(forwardRequest, "common.error.empty.value", "request");
        assertNotEmpty(forwardRequest.getSessionUuid(), "common.error.empty.value", "request.sessionUuid");
        assertNotEmpty(forwardRequest.getTo(), "common.error.empty.value", "request.to");
        assertNotEmpty(forwardRequest.getSubject(), "common.error.empty.value", "request.subject");
        assertNotEmpty(forwardRequest.getNames(), "common.error.empty.value", "request.names");
        assertNotEmpty(forwardRequest.getPaths(), "common.error.empty.value", "request.paths");
    }

    private void runForwardOperation(ItemForwardRequest forwardRequest) throws ItemRecoveryServiceException {
        nasForwardOperation.run(forwardRequest);
    }

    /**
     * Prepares the target file and its output stream, then runs the download operation, which
     * writes into that stream, and returns the file. Only Exception is caught, so Errors thrown
     * here are not wrapped.
     */
    @Override
    public File download(DownloadRequest downloadRequest) throws ItemRecoveryManagementException {
        validateDownloadRequest(downloadRequest);
        try {
            DateTimeZone clientZone = DateTimeZone.forOffsetMillis(downloadRequest.getClientTimeOffsetToUtc());

            // The file and the stream both receive the same requested name, client offset, 12-hour
            // timestamp format and message key, so both are derived from identical inputs.
            File outputFile = getOutputFile(
                downloadRequest.getFileName(),
                downloadRequest.getClientTimeOffsetToUtc(),
                LocaleUtils.getTimestampFormat12(),
                "services.flr.file.name"
            );
            OutputStream stream = createOutputStream(
                outputFile,
                downloadRequest.getFileName(),
                downloadRequest.getClientTimeOffsetToUtc(),
                LocaleUtils.getTimestampFormat12(),
                "services.flr.file.name"
            );

            DownloadRequest.ENCODING encoding = downloadRequest.getEncoding() != null
                ? downloadRequest.getEncoding()
                : DownloadRequest.ENCODING.DEFAULT;
            // The caller address of the current call is passed to the download as its hostname.
            String callerAddress = CallContext.getCallMetadata().getCallerAddress();
            // a local caller is reported by this host's name
            if (isLocalHost(callerAddress)) {
                callerAddress = getHostname();
            }

            // Unlike forward, the download request carries the caller's host and the open stream,
            // and it does not set async.
            ItemDownloadRequest itemDownloadRequest = new ItemDownloadRequest()
                    .setPack(downloadRequest.isPack())
                    .setStream(stream)
                    .setPaths(downloadRequest.getPaths())
                    .setUuid(downloadRequest.getSessionUuid())
                    .setClientTimeZone(clientZone)
                    .setOptions(downloadRequest.getOptions())
                    .setEncoding(DtoHelperService.convertTo(ItemDownloadRequest.ENCODING.class, encoding))
                    .setOriginPaths(downloadRequest.getPaths())
                    .setHostname(callerAddress)
                    .setPathObjects(downloadRequest.getPathObjects());

            runDownloadOperation(itemDownloadRequest);

            return outputFile;
        } catch (Exception e) {
            throw new ItemRecoveryManagementException(e);
        }
    }

    /**
     * The client offset is required here because download always builds a time zone from it.
     */
    private void validateDownloadRequest(DownloadRequest downloadRequest) {
        assertNotNull(downloadRequest, "common.error.empty.value", "request");
        assertNotEmpty(downloadRequest.getSessionUuid(), "common.error.empty.value", "request.sessionUuid");
        assertNotEmpty(downloadRequest.getPaths(), "common.error.empty.value", "request.paths");
        assertNotNull(downloadRequest.getClientTimeOffsetToUtc(), "common.error.empty.value",
                "request.clientTimeOffsetToUtc");
    }

    private void runDownloadOperation(ItemDownloadRequest itemDownloadRequest) throws ItemRecoveryServiceException {
        nasDownloadOperation.run(itemDownloadRequest);
    }

    /**
     * Closes the session asynchronously; force is passed through to the close operation.
     */
    @Override
    public void closeSession(String sessionUuid, boolean force) throws ItemRecoveryManagementException {
        validateSessionUuid(sessionUuid);
        try {
            CloseRequest closeRequest = new CloseRequest()
                    .setSessionUuid(sessionUuid)
                    .setForce(force)
                    .setAsync(true);
            runCloseOperation(closeRequest);
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * Passes the request straight to the recovery operation, with no validation and no wrapping,
     * so its exceptions reach the caller exactly as thrown.
     */
    @Override
    public void recover(NasRecoveryRequest nasRecoveryRequest)
            throws ItemRecoveryManagementException, RtsItemRecoveryServiceException {
        runRecoveryOperation(nasRecoveryRequest);
    }

    private void runRecoveryOperation(NasRecoveryRequest nasRecoveryRequest)
            throws ItemRecoveryManagementException {
        nasRecoveryOperation.run(nasRecoveryRequest);
    }

    private void runCloseOperation(CloseRequest closeRequest) throws ItemRecoveryServiceException {
        nasSessionCloseOperation.run(closeRequest);
    }
}
