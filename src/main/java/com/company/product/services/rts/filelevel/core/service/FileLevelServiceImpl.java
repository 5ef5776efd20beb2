/*
 * Handles file-level recovery sessions: it checks incoming API requests, builds internal request
 * objects, hands them to the injected operation beans, turns their results into API DTOs, and
 * wraps failures in ItemRecoveryManagementException. Session state is kept in the ephemeral data
 * service under the "ITEM_RECOVERY_SERVICE" area, keyed by session UUID. Each
 * FileLevelSessionContext there holds a map of operations, and every lookup or removal locks on
 * the context's LOCK. A caller first calls createSession to get a session UUID and operation ID.
 * Later calls such as list, search, getOperationStatus, getListResult and remove pass that UUID
 * (and an operation ID), and closeSession ends the session.
 */
package com.company.product.services.rts.filelevel.core.service;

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
import com.company.product.api.services.recovery.call.FileLevelRecoveryRequest;
import com.company.product.api.services.recovery.call.ForwardRequest;
import com.company.product.api.services.recovery.call.SearchRequest;
import com.company.product.api.services.recovery.dto.FlrCreateResultDto;
import com.company.product.api.services.recovery.dto.FlrListDto;
import com.company.product.api.services.recovery.dto.FlrSessionStateDto;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.direct.WrappedHttpRequestImpl;
import com.company.product.direct.WrappedHttpResponseImpl;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.controller.CallMetadata;
import com.company.product.direct.server.util.ExtDirectWebUtils;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.filelevel.core.operation.operation.FileLevelSearchOperation;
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
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.rts.filelevel.core.operations.FileLevelDownloadOperation;
import com.company.product.services.rts.filelevel.core.operations.FileLevelForwardOperation;
import com.company.product.services.rts.filelevel.core.operations.FileLevelListOperation;
import com.company.product.services.rts.filelevel.core.operations.FileLevelSessionCloseOperation;
import com.company.product.services.rts.filelevel.core.operations.FileLevelSessionOpenOperation;
import com.company.product.services.rts.filelevel.core.session.FileLevelSessionContext;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.operations.FileLevelRecoveryOperation;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.ui.api.filter.TypedDataFilter;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.NetUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.ValidationUtils;
import com.company.product.utils.web.WebUtils;

import java.util.Map;
import java.util.Objects;

import javax.servlet.ServletOutputStream;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Spring service bean that holds no per-call state of its own; all session data is read from and
 * written to the ephemeral data service, so one instance can serve concurrent callers.
 */
@Service
public class FileLevelServiceImpl implements FileLevelService  {
    /**
     * Used only in list to log a failed cleanup of a finished list operation, so that failure
     * neither replaces the list result nor hides the original exception.
     */
    @Autowired
    @Qualifier("AlerterFlr")
    private Alerter alerter;
    @Autowired
    private FileLevelSessionCloseOperation fileLevelSessionCloseOperation;
    @Autowired
    private FileLevelSessionOpenOperation fileLevelSessionOpenOperation;
    @Autowired
    private FileLevelListOperation fileLevelListOperation;
    @Autowired
    private FlrCollectListResultOperation flrCollectListResultOperation;
    @Autowired
    private FlrCollectExtendedInfoOperation flrCollectExtendedInfoOperation;
    @Autowired
    private FileLevelSearchOperation fileLevelSearchOperation;
    @Autowired
    private FileLevelDownloadOperation fileLevelDownloadOperation;
    @Autowired
    private FileLevelForwardOperation fileLevelForwardOperation;
    @Autowired
    private FileLevelRecoveryOperation fileLevelRecoveryOperation;
    /**
     * Store of FileLevelSessionContext objects, read here with the key pair
     * ("ITEM_RECOVERY_SERVICE", sessionUuid); a missing entry means the session is unknown or
     * already gone.
     */
    @Autowired
    private EphemeralDataService ephemeralDataService;
    /**
     * Passed only to FlrUtils.wrapListResult when a plain directory listing is turned into DTOs.
     */
    @Autowired
    private ItemRecoveryResolverService itemRecoveryResolverService;
    /**
     * Factory used by both list wrappers to build RecoverableItemDto entries from the raw session
     * list result.
     */
    @Autowired
    private ItemDtoFactory itemDtoFactory;


    @Override
    public FlrCreateResultDto createSession(CreateRequestDto createRequestDto) throws ItemRecoveryManagementException {
        // Validation runs outside the try block, so validation and unsupported-source exceptions
        // reach the caller as thrown instead of being wrapped in ItemRecoveryManagementException.
        validateCreateRequest(createRequestDto);

        try {
            // The user session ID comes from the request bound to the current thread; outside a
            // web request currentRequestAttributes throws IllegalStateException, which the catch
            // below wraps.
            OpenRequest openRequest = new OpenRequest()
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, createRequestDto.getHvType()))
                    .setUserSessionId(RequestContextHolder.currentRequestAttributes().getSessionId())
                    .setType(DtoHelperService.convertTo(ResourceConstants.TYPE.class, createRequestDto.getType()))
                    .setId(createRequestDto.getId())
                    .setSpId(createRequestDto.getSpId())
                    .setOlrSupport(false)
                    .setAppScan(Boolean.TRUE.equals(createRequestDto.getAppScan()))
                    .setApplicationType(Objects.nonNull(createRequestDto.getAppType())
                            ? DtoHelperService.convertTo(FlrConstants.APP_TYPE.class, createRequestDto.getAppType())
                            : FlrConstants.APP_TYPE.NONE)
                    .setProxyTransporterVid(createRequestDto.getProxyTransporterVid())
                    .setSavepointEncryptionPasswordId(createRequestDto.getSpEncryptionPasswordId());

            // The open operation returns both the new session UUID and the ID of its own open
            // operation, and both go back to the caller for later polling.
            OpenResponse result = runSessionOpenOperation(openRequest);
            return new FlrCreateResultDto(result.getSessionUuid(), result.getOperationId());
        } catch (Throwable t) {
            // Any Throwable, including Errors, is wrapped so callers deal with a single exception
            // type.
            throw new ItemRecoveryManagementException(t);
        }
    }

    private void validateCreateRequest(CreateRequestDto createRequest) {
        ValidationUtils.assertNotNull(createRequest, "common.error.empty.value", "createRequest");
        ValidationUtils.assertNotNull(createRequest.getHvType(), "common.error.empty.value", "createRequest.hvType");
        ValidationUtils.assertNotNull(createRequest.getType(), "common.error.empty.value", "createRequest.type");
        ValidationUtils.assertValidId(createRequest.getId(), "common.error.valid.id", "createRequest.id");
        ValidationUtils.assertValidId(createRequest.getSpId(), "common.error.valid.id", "createRequest.spId");
        // The inventory VID is derived from the converted resource type plus ID, and only that VID
        // decides whether a session may be opened.
        String targetVid = InventoryTypeService.toVid(
                DtoHelperService.convertTo(ResourceConstants.TYPE.class, createRequest.getType()), createRequest.getId());
        // Only backup or VM sources are accepted; any other VID fails with
        // FeatureNotSupportedException before an open request is built.
        if (!(InventoryTypeService.isBackup(targetVid) || InventoryTypeService.isVm(targetVid))) {
            throw new FeatureNotSupportedException("unsupported source type");
        }
    }

    private OpenResponse runSessionOpenOperation(OpenRequest openRequest) throws ItemRecoveryServiceException {
        return fileLevelSessionOpenOperation.run(openRequest);
    }

    @Override
    public FlrSessionStateDto getState(String sessionUuid) throws ItemRecoveryManagementException {
        // The null third argument is handed to FlrUtils.getState as is; no other state lookup
        // happens in this class.
        return FlrUtils.getState(sessionUuid, ephemeralDataService, null);
    }

    /**
     * The UUID is checked first, so an invalid UUID is reported even when the operation ID is
     * empty too.
     */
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
     * Returns null when the operation ID is null or the session has no operation with that ID;
     * otherwise it builds an OperationStatus snapshot from the live operation.
     */
    private OperationStatus getOperationState(String sessionUuid, String operationId) throws ItemRecoveryServiceException {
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
     * The map read takes the context LOCK, the same lock doRemove holds, so a lookup cannot see
     * the map while an operation is being stopped and removed.
     */
    private ItemRecoveryOperation getItemRecoveryOperation(String sessionUuid, String operationId) throws ItemRecoveryServiceException {
        ItemRecoveryOperation itemRecoveryOperation = null;
        FileLevelSessionContext fileLevelSessionContext = getFileLevelSessionContextCheckingOperationId(sessionUuid, operationId);
        if (Objects.nonNull(fileLevelSessionContext)) {
            try {
                synchronized (fileLevelSessionContext.getLOCK()) {
                    itemRecoveryOperation = fileLevelSessionContext.getOperations().get(operationId);
                }
            } catch (Throwable t) {
                throw new ItemRecoveryServiceException(t);
            }
        }
        return itemRecoveryOperation;
    }

    /**
     * A null operation ID gives a null context, so the lookups above return null instead of
     * failing on the session check.
     */
    private FileLevelSessionContext getFileLevelSessionContextCheckingOperationId(String sessionUuid, String operationId) throws ItemRecoveryServiceException {
        return Objects.isNull(operationId) ? null : getFileLevelSessionContext(sessionUuid);
    }

    /**
     * A null UUID yields null. A non-null UUID with no stored context throws a localized "no
     * session state" error, so callers can tell an unknown session from an unknown operation.
     */
    private FileLevelSessionContext getFileLevelSessionContext(String sessionUuid) throws ItemRecoveryServiceException {
        FileLevelSessionContext fileLevelSessionContext = null;
        if (Objects.nonNull(sessionUuid)) {
            fileLevelSessionContext = (FileLevelSessionContext) ephemeralDataService.get("ITEM_RECOVERY_SERVICE", sessionUuid);
            if (Objects.isNull(fileLevelSessionContext)) {
                throw new ItemRecoveryServiceException(Lang.get("services.filelevel.error.no.session.state"));
            }
        }
        return fileLevelSessionContext;
    }

    /**
     * Returns null when the operation is not found, for example after it was removed. Otherwise
     * the internal state is converted to the API RECOVERY_OPERATION_STATE enum along with reason,
     * hint, progress and found count.
     */
    @Override
    public OperationStatusDto getOperationStatus(String sessionUuid, String operationId) throws ItemRecoveryManagementException {
        validateSessionUuidAndOperationId(sessionUuid, operationId);

        try {
            OperationStatus status = getOperationState(sessionUuid, operationId);
            return Objects.nonNull(status) ? new OperationStatusDto()
                    .setId(status.getOperationId())
                    .setState(DtoHelperService.convertTo(ApiConstants.RECOVERY_OPERATION_STATE.class, status.getState()))
                    .setReason(status.getReason())
                    .setReasonHint(status.getReasonHint())
                    .setProgress(status.getProgress())
                    .setFound(status.getFound()) : null;
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * Collects the result of an earlier list or search operation, then picks the wrapper from the
     * result's search flag. A search result uses the session's name resolver. A plain listing
     * always starts at 0 with the maximum object count and the NORMAL filter, and gets full paths
     * only when the listed path is exactly "/".
     */
    @Override
    public FlrListDto<RecoverableItemDto> getListResult(String sessionUuid, String operationId) throws ItemRecoveryManagementException {
        validateSessionUuidAndOperationId(sessionUuid, operationId);

        try {
            FlrSessionListResult result = runCollectListResultOperation(sessionUuid, operationId);
            // The context is fetched again here only to get its FilesystemObjectNameResolver; a
            // missing context throws its own localized error, which the catch below wraps.
            FileLevelSessionContext context = (FileLevelSessionContext) ephemeralDataService.get("ITEM_RECOVERY_SERVICE", sessionUuid);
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

    private FlrListDto<RecoverableItemDto> wrapSearchListResult(FlrSessionListResult result, FilesystemObjectNameResolver resolver) {
        return FlrUtils.wrapSearchListResult(result, itemDtoFactory, FlrFsObject.class, resolver);
    }

    private FlrListDto<RecoverableItemDto> wrapListResult(FlrSessionListResult result, int start, int limit, FlrConstants.LIST_FILTER listFilter, boolean addFullPath) {
        return FlrUtils.wrapListResult(result, start, limit, listFilter, addFullPath, null, itemDtoFactory, itemRecoveryResolverService, null);
    }

    private FlrSessionListResult runCollectListResultOperation(String sessionUuid, String operationId) throws ItemRecoveryServiceException {
        return flrCollectListResultOperation.run(sessionUuid, operationId);
    }

    /**
     * Runs a list operation and collects its result in the same call, then removes the operation
     * so finished listings do not pile up in the session. For example, path null, start null and
     * limit 50 lists "/", wraps entries from 0 with limit 50, and adds full paths because the path
     * is the root.
     */
    @Override
    public FlrListDto<RecoverableItemDto> list(String sessionUuid, @N String path, ApiConstants.RECOVERY_LIST_FILTER listFilter, ApiConstants.RECOVERY_LIST_MODE listMode, @N Integer start, @N Integer limit) throws ItemRecoveryManagementException, RtsItemRecoveryException {
        validateSessionUuid(sessionUuid);

        try {
            // A null or empty path means the root "/", and the addFullPath flag below relies on
            // that value.
            path = Objects.isNull(path) || path.isEmpty() ? "/" : path;
            String operationId = null;
            FlrConstants.LIST_FILTER targetListFilter = DtoHelperService.convertTo(FlrConstants.LIST_FILTER.class, listFilter);
            FlrConstants.LIST_MODE targetListMode = DtoHelperService.convertTo(FlrConstants.LIST_MODE.class, listMode);
            FlrSessionListResult result;

            try {
                ListPathRequest request = new ListPathRequest()
                        .setUuid(sessionUuid)
                        .setPath(path)
                        .setListFilter(targetListFilter)
                        .setListMode(targetListMode)
                        .setStart(start)
                        .setLimit(limit);

                // operationId stays null if starting the list fails, so the finally block then has
                // nothing to remove.
                operationId = runListOperation(request);
                result = runCollectListResultOperation(sessionUuid, operationId);
            } finally {
                // Cleanup runs whether collecting succeeded or threw; a cleanup failure is only
                // logged, so the list result, or the exception from collecting it, is what the
                // caller gets.
                if (Objects.nonNull(operationId)) {
                    try {
                        removeOperation(sessionUuid, operationId);
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                }
            }

            // Null start and limit are replaced here with 0 and
            // FLR_MAX_RETURNED_OBJECT_COUNT_LIMIT, while the request above was given the raw
            // nullable values.
            return wrapListResult(result, Objects.isNull(start) ? 0 : start, Objects.isNull(limit) ? CommonConstants.FLR_MAX_RETURNED_OBJECT_COUNT_LIMIT : limit, targetListFilter, "/".equals(path));
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    private void validatePath(String path) {
        ValidationUtils.assertNotEmpty(path, "common.error.empty.value", "path");
    }

    private String runCollectExtendedInfoOperation(String sessionUuid, String path) throws ItemRecoveryServiceException {
        return flrCollectExtendedInfoOperation.run(sessionUuid, path);
    }

    /**
     * Returns null when the operation ID is null or no such operation exists; otherwise the
     * operation's current Result, with any failure while reading it wrapped in
     * ItemRecoveryServiceException.
     */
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

    private String runListOperation(ListPathRequest listPathRequest) throws ItemRecoveryServiceException {
        return fileLevelListOperation.run(listPathRequest);
    }

    /**
     * Returns the string given back by the search operation without changing it.
     */
    @Override
    public String search(SearchRequest searchRequest) throws ItemRecoveryManagementException {
        validateSearchRequest(searchRequest);

        try {
            TypedDataFilter filter = searchRequest.getFilter();
            // Clamps the requested count into 1..FLR_MAX_SEARCH_RESULTS, and any value outside
            // becomes the maximum. For example, a count of 0 becomes the maximum, so does a count
            // of max + 1, and a count of 10 stays 10. The caller's filter object is changed in
            // place.
            if (filter.getCount() <= 0 || filter.getCount() > CommonConstants.FLR_MAX_SEARCH_RESULTS) {
                filter.setCount(CommonConstants.FLR_MAX_SEARCH_RESULTS);
            }
            return runSearchOperation(searchRequest.getSessionUuid(), searchRequest.getPath(), filter);
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    @Override
    public void remove(String sessionUuid, String operationId) throws ItemRecoveryManagementException {
        // The boolean from removeOperation is ignored, so removing an unknown operation, or a
        // session-open operation, finishes without error.
        validateSessionUuidAndOperationId(sessionUuid, operationId);

        try {
            removeOperation(sessionUuid, operationId);
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    private void validateSearchRequest(SearchRequest searchRequest) {
        ValidationUtils.assertNotNull(searchRequest, "common.error.empty.value", "searchRequest");
        ValidationUtils.assertNotEmpty(searchRequest.getSessionUuid(), "common.error.empty.value", "sessionUuid");
        ValidationUtils.assertNotNull(searchRequest.getFilter(), "common.error.empty.value", "filter");
    }

    private String runSearchOperation(String sessionUuid, String path, TypedDataFilter typedDataFilter) throws ItemRecoveryServiceException {
        return fileLevelSearchOperation.run(sessionUuid, path, typedDataFilter);
    }

    /**
     * Returns false without touching the store when either ID is null. A non-null UUID whose
     * session is gone fails inside getFileLevelSessionContext, and that failure is rethrown
     * wrapped.
     */
    private boolean removeOperation(String sessionUuid, String operationId) throws ItemRecoveryServiceException {
        if (Objects.isNull(sessionUuid) || Objects.isNull(operationId)) {
            return false;
        }
        try {
            return doRemove(getFileLevelSessionContext(sessionUuid), operationId);
        } catch (Throwable t) {
            throw new ItemRecoveryServiceException(t);
        }
    }

    /**
     * All work happens under the context LOCK, so checking, stopping and removing one operation is
     * atomic against other lookups and removals on the same session.
     */
    private boolean doRemove(FileLevelSessionContext fileLevelSessionContext, String operationId) {
        synchronized (fileLevelSessionContext.getLOCK()) {
            Map<String, ItemRecoveryOperation> operations = fileLevelSessionContext.getOperations();
            ItemRecoveryOperation op = operations.get(operationId);
            // An operation ID that is not in the map returns false instead of throwing.
            if (Objects.isNull(op)) {
                return false;
            }
            Request request = op.getRequest();
            // session-open operations are never removed
            if ((request instanceof OlrOpenRequest) || (request instanceof FlrOpenRequest)) return false;
            // The request's stop flag is set before the entry is dropped; an operation with no
            // request is still removed.
            if (Objects.nonNull(request)) {
                request.setStop(true);
            }
            // The map entry is removed by the operation's own ID, not by the ID the caller passed.
            operations.remove(op.getId());
            return true;
        }
    }

    @Override
    public void forward(ForwardRequest request) throws ItemRecoveryManagementException {
        validateForwardRequest(request);

        try {
            String resultingFilename = null;
            // The client offset is in milliseconds, so an offset of 3600000 gives a fixed
            // UTC+01:00 zone, used both for the file name timestamp and by the forward operation.
            DateTimeZone clientZone = DateTimeZone.forOffsetMillis(request.getClientTimeOffsetToUtc());
            // Only packed forwards get a generated file name: a localized template filled with the
            // current time in the client zone in 12-hour timestamp format, with unsafe characters
            // rendered as "-". Unpacked forwards pass a null name.
            if (request.isPack()) {
                DateTime nowTz = new DateTime().withZone(clientZone);
                String dateStr = RenderingUtils.prettyDate(nowTz.withZone(clientZone), LocaleUtils.getTimestampFormat12());
                resultingFilename = RenderingUtils.renderFilename(Lang.get("services.flr.file.name", dateStr), "-");
            }

            // A missing encoding falls back to DEFAULT before conversion, because the enum
            // conversion needs a value to map.
            DownloadRequest.ENCODING encoding = Objects.nonNull(request.getEncoding()) ? request.getEncoding() : DownloadRequest.ENCODING.DEFAULT;

            // The selected paths are also passed as origin paths, and the request is marked async
            // so the forward operation is asked to run without the caller waiting for delivery.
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
     * Session UUID, recipient, subject, names and paths must all be non-empty; cc and body are not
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

    private void runForwardOperation(ItemForwardRequest forwardRequest) throws ItemRecoveryServiceException {
        fileLevelForwardOperation.run(forwardRequest);
    }

    @Override
    public void download(DownloadRequest downloadRequest) throws ItemRecoveryManagementException {
        // As in the other public methods, validation failures escape unwrapped because they happen
        // before the try block.
        validateDownloadRequest(downloadRequest);

        try {
            String resultingFilename;
            final DateTimeZone clientZone = DateTimeZone.forOffsetMillis(downloadRequest.getClientTimeOffsetToUtc());
            String filename = downloadRequest.getFileName();
            // A caller-supplied file name is only passed through renderFilename with "-"; an empty
            // or null name falls back to the generated timestamped name, as in forward.
            if (Objects.nonNull(filename) && !(filename.isEmpty())) {
                resultingFilename = RenderingUtils.renderFilename(filename, "-");
            } else {
                DateTime nowTz = new DateTime().withZone(clientZone);
                String dateStr = RenderingUtils.prettyDate(nowTz.withZone(clientZone), LocaleUtils.getTimestampFormat12());
                resultingFilename = RenderingUtils.renderFilename(Lang.get("services.flr.file.name", dateStr), "-");
            }
            // The download streams straight into the current HTTP response, so the response
            // headers are prepared for a file with the chosen name before its output stream is
            // taken.
            final CallMetadata callMetadata = CallContext.getCallMetadata();
            ExtDirectWebUtils.prepareFileResponse(((WrappedHttpResponseImpl) callMetadata.getResponse()), ((WrappedHttpRequestImpl) callMetadata.getRequest()), resultingFilename, null);
            // The servlet output stream is wrapped so writes made later by the download operation
            // keep the caller's security context.
            final ServletOutputStream stream = WebUtils.wrapResponseStreamToPreserveSecurityContext((ServletOutputStream) ((WrappedHttpResponseImpl) callMetadata.getResponse()).getOutputStream());
            DownloadRequest.ENCODING encoding = downloadRequest.getEncoding() != null ? downloadRequest.getEncoding() : DownloadRequest.ENCODING.DEFAULT;
            String callerAddress = CallContext.getCallMetadata().getCallerAddress();
            // A local caller address is replaced with this server's host name, so the download
            // operation receives a host name instead of a loopback address.
            if (NetUtils.isLocalHost(callerAddress)) {
                callerAddress = NetUtils.getHostname();
            }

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
        } catch (Exception e) {
            throw new ItemRecoveryManagementException(e);
        }
    }

    /**
     * The client time offset must be present because it is turned into a time zone
     * unconditionally; the file name and encoding may be missing.
     */
    private void validateDownloadRequest(DownloadRequest downloadRequest) {
        ValidationUtils.assertNotNull(downloadRequest, "common.error.empty.value", "request");
        ValidationUtils.assertNotEmpty(downloadRequest.getSessionUuid(), "common.error.empty.value", "request.sessionUuid");
        ValidationUtils.assertNotEmpty(downloadRequest.getPaths(), "common.error.empty.value", "request.paths");
        ValidationUtils.assertNotNull(downloadRequest.getClientTimeOffsetToUtc(), "common.error.empty.value", "request.clientTimeOffsetToUtc");
    }

    private void runDownloadOperation(ItemDownloadRequest itemDownloadRequest) throws ItemRecoveryServiceException {
        fileLevelDownloadOperation.run(itemDownloadRequest);
    }

    /**
     * The close request is marked async, and the force flag is passed through to the close
     * operation unchanged.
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
     * The request is handed to the recovery operation without validation or wrapping here, so its
     * exceptions reach the caller as thrown.
     */
    @Override
    public void recover(FileLevelRecoveryRequest fileLevelRecoveryRequest) throws ItemRecoveryManagementException, RtsItemRecoveryServiceException {
        runRecoveryOperation(fileLevelRecoveryRequest);
    }

    private void runRecoveryOperation(FileLevelRecoveryRequest fileLevelRecoveryRequest) throws ItemRecoveryManagementException {
        fileLevelRecoveryOperation.run(fileLevelRecoveryRequest);
    }

    private void runCloseOperation(CloseRequest closeRequest) throws ItemRecoveryServiceException {
        fileLevelSessionCloseOperation.run(closeRequest);
    }
}
