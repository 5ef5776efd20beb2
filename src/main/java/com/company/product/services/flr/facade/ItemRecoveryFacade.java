/*
 * Serves item-recovery requests from remote clients and passes each one to ItemRecoveryService. A
 * typical method checks its arguments with ValidationUtils and converts any client paths through
 * the session's FilesystemObjectNameResolver. It then builds a core request object, calls the
 * service and maps the answer to an API DTO. createFlrSession and createOlrSession share
 * createSession and differ only in the olrSupport flag. Later calls identify the session by its
 * UUID, and several also take an operation ID. The facade keeps no mutable state of its own, so
 * all session and operation state lives in the service.
 */
package com.company.product.services.flr.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.plugin.features.flr.model.FlrFsObject;
import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoResult;
import com.company.product.api.services.recovery.ItemRecoveryManagement;
import com.company.product.api.services.recovery.ItemRecoveryManagementException;
import com.company.product.api.services.recovery.call.CheckPathsRequest;
import com.company.product.api.services.recovery.call.CreateRequestDto;
import com.company.product.api.services.recovery.call.DownloadRequest;
import com.company.product.api.services.recovery.call.FileExportRequest;
import com.company.product.api.services.recovery.call.FileSystemRequest;
import com.company.product.api.services.recovery.call.ForwardRequest;
import com.company.product.api.services.recovery.call.SearchRequest;
import com.company.product.api.services.recovery.dto.FlrCreateResultDto;
import com.company.product.api.services.recovery.dto.FlrListDto;
import com.company.product.api.services.recovery.dto.FlrSessionStateDto;
import com.company.product.api.services.recovery.dto.OlrExtendedInfoDto;
import com.company.product.api.services.recovery.dto.OlrGetExtendedInfoResultDto;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.api.services.recovery.dto.SessionInfoDto;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.FlrUtils;
import com.company.product.services.flr.core.ItemRecoveryResolverService;
import com.company.product.services.flr.core.ItemRecoveryService;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.flr.core.call.ItemDownloadRequest;
import com.company.product.services.flr.core.call.ItemExportRequest;
import com.company.product.services.flr.core.call.ItemForwardRequest;
import com.company.product.services.flr.core.call.ListPathRequest;
import com.company.product.services.flr.core.call.OpenRequest;
import com.company.product.services.flr.core.call.OpenResponse;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.OperationStatus;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.multitenancy.util.DownloadUtils;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.rts.util.SessionInfo;
import com.company.product.services.util.logging.Alerter;
import com.company.product.ui.api.filter.TypedDataFilter;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.NetUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.ValidationUtils;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Published through RemotingApiAction under the ItemRecoveryManagement contract; every public
 * method below carries RemotingApiMethod and is one remote call of that contract.
 */
@Service
@RemotingApiAction(ItemRecoveryManagement.class)
@SuppressWarnings("unused")
public class ItemRecoveryFacade implements ItemRecoveryManagement
{
    /**
     * Core service that owns sessions and their operations; every remote method here ends in a
     * call to it.
     */
    @Autowired private ItemRecoveryService itemRecoveryService;
    /**
     * Builds item DTOs when list results are wrapped, and the extended-info DTO in
     * getExtendedInfoResult.
     */
    @Autowired private ItemDtoFactory itemDtoFactory;
    /**
     * Used only as an argument to FlrUtils.wrapListResult.
     */
    @Autowired private ItemRecoveryResolverService itemRecoveryResolverService;
    /**
     * Used only in list(), to report a failed cleanup of its temporary list operation without
     * rethrowing.
     */
    @Autowired @Qualifier("AlerterFlr") private Alerter alerter;

    /**
     * Has no validation and no try block, so a service exception reaches the caller unwrapped.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_FLR")
    @Licensed(property = LicensingConstants.PROPERTY.RECOVERY_CAN_FLR, value = true)
    public List<SessionInfoDto> listSessions() throws ItemRecoveryManagementException
    {
        List<SessionInfo> sessionInfoList = itemRecoveryService.listSessions();
        // Maps each SessionInfo one to one through toDto, so the output list has the same size and
        // order as the service's list.
        return sessionInfoList.stream().map(this::toDto).collect(Collectors.toList());
    }

    /**
     * Needs PERMISSION_RUN_FLR and the RECOVERY_CAN_FLR licence property; opens the session with
     * olrSupport set to false.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_FLR")
    @Licensed(property = LicensingConstants.PROPERTY.RECOVERY_CAN_FLR, value = true)
    public FlrCreateResultDto createFlrSession(CreateRequestDto request) throws ItemRecoveryManagementException {
        return createSession(request, false);
    }

    /**
     * Same session creation as createFlrSession, but with olrSupport true and the OLR and Office
     * 365 permissions and licence properties.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE", "PERMISSION_RUN_OFFICE365_RECOVERY"})
    @Licensed(property = {LicensingConstants.PROPERTY.RECOVERY_CAN_OLR, LicensingConstants.PROPERTY.OFFICE365_RECOVERY_CAN_OLR}, value = {true, true})
    public FlrCreateResultDto createOlrSession(CreateRequestDto request) throws ItemRecoveryManagementException {
        return createSession(request, true);
    }

    /**
     * Shared by both create methods. It validates the request, accepts only backup or VM sources
     * and opens the session through the service. It returns the new session UUID together with the
     * operation ID the service gives back.
     */
    private FlrCreateResultDto createSession(CreateRequestDto request, boolean olrSupport) throws ItemRecoveryManagementException
    {
        // The request itself is checked first so the getter calls on the following lines cannot
        // hit a null request.
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotNull(request.getHvType(), "common.error.empty.value", "request.hvType");
        ValidationUtils.assertNotNull(request.getType(), "common.error.empty.value", "request.type");
        ValidationUtils.assertValidId(request.getId(), "common.error.valid.id", "request.id");
        ValidationUtils.assertValidId(request.getSpId(), "common.error.valid.id", "request.spId");
        // The API type enum is converted to ResourceConstants.TYPE and combined with the id into a
        // vid, which the source-type check inspects.
        ResourceConstants.TYPE targetType = DtoHelperService.convertTo(ResourceConstants.TYPE.class, request.getType());
        String targetVid = InventoryTypeService.toVid(targetType, request.getId());
        // check source type
        if (!(InventoryTypeService.isBackup(targetVid) || InventoryTypeService.isVm(targetVid)))
        {
            // Thrown before the try block, so this exception reaches the caller as it is rather
            // than wrapped.
            throw new FeatureNotSupportedException("unsupported source type");
        }
        try
        {
            // appScan defaults to false when the client sends null, because
            // Boolean.TRUE.equals(null) is false. A null originalDriveUuids array stays null,
            // while a non-null one becomes a fixed-size list view over the array. The user session
            // id comes from the current authentication, not from the request.
            OpenRequest openRequest = new OpenRequest()
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, request.getHvType()))
                    .setUserSessionId(AuthenticationInfoService.getUserSessionId())
                    .setType(targetType)
                    .setId(request.getId())
                    .setSpId(request.getSpId())
                    .setOlrSupport(olrSupport)
                    .setAppScan(Boolean.TRUE.equals(request.getAppScan()))
                    .setApplicationType(DtoHelperService.convertTo(FlrConstants.APP_TYPE.class, request.getAppType()))
                    .setProxyTransporterVid(request.getProxyTransporterVid())
                    .setOriginalDriveUuids(request.getOriginalDriveUuids() == null ? null : Arrays.asList(request.getOriginalDriveUuids()))
                    .setSavepointEncryptionPasswordId(request.getSpEncryptionPasswordId());
            OpenResponse result = itemRecoveryService.createSession(openRequest);
            return new FlrCreateResultDto(result.getSessionUuid(), result.getOperationId());
        }
        catch (Throwable t)
        {
            // Catches Throwable, so errors as well as exceptions from building or opening the
            // session reach the caller as ItemRecoveryManagementException.
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * Returns the service's state DTO directly, with no argument check and no exception wrapping.
     */
    @RemotingApiMethod(disableBuffering = true)
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE", "PERMISSION_RUN_OFFICE365_RECOVERY"})
    public FlrSessionStateDto getState(String sessionUuid) throws ItemRecoveryManagementException
    {
        return itemRecoveryService.getState(sessionUuid);
    }

    /**
     * Accepts PERMISSION_RUN_DISK_MOUNT in addition to the recovery permissions the neighbouring
     * methods accept.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE", "PERMISSION_RUN_DISK_MOUNT", "PERMISSION_RUN_OFFICE365_RECOVERY"})
    public OperationStatusDto getOperationStatus(String sessionUuid, String operationId) throws ItemRecoveryManagementException
    {
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        ValidationUtils.assertNotEmpty(operationId, "common.error.empty.value", "operationId");
        try
        {
            OperationStatus status = itemRecoveryService.getOperationState(sessionUuid, operationId);
            // An unknown operation yields null to the caller instead of an error;
            // getExtendedInfoResult treats a null result as an error instead.
            if (status == null)
            {
                return null;
            }
            // Copies the id, reason, progress and found count unchanged and converts only the
            // state to the API enum.
            return new OperationStatusDto()
                    .setId(status.getOperationId())
                    .setState(DtoHelperService.convertTo(ApiConstants.RECOVERY_OPERATION_STATE.class, status.getState()))
                    .setReason(status.getReason())
                    .setProgress(status.getProgress())
                    .setFound(status.getFound());
        }
        catch (Throwable t)
        {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * Reads the result of an operation that was started earlier. Search results are wrapped as
     * search output, and path listings get the first page with the maximum object limit and the
     * NORMAL filter.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE", "PERMISSION_RUN_OFFICE365_RECOVERY"})
    public FlrListDto<RecoverableItemDto> getListResult(String sessionUuid, String operationId) throws ItemRecoveryManagementException
    {
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        ValidationUtils.assertNotEmpty(operationId, "common.error.empty.value", "operationId");
        try
        {
            FlrSessionListResult result = itemRecoveryService.getListResult(sessionUuid, operationId);
            FilesystemObjectNameResolver resolver = itemRecoveryService.getNameResolver(sessionUuid);
            // Full paths are added to a listing only when the listed path is exactly "/": a result
            // for "/" gets them, one for "/data" does not.
            return result.isSearch() ? wrapSearchListResult(result, resolver) : wrapListResult(result, 0, CommonConstants.FLR_MAX_RETURNED_OBJECT_COUNT_LIMIT, FlrConstants.LIST_FILTER.NORMAL, "/".equals(result.getPath()), resolver);
        }
        catch (Throwable t)
        {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * Delegates to FlrUtils with the element type fixed to FlrFsObject.
     */
    private FlrListDto<RecoverableItemDto> wrapSearchListResult(FlrSessionListResult result, FilesystemObjectNameResolver resolver)
    {
        return FlrUtils.<FlrFsObject>wrapSearchListResult(result, itemDtoFactory, FlrFsObject.class, resolver);
    }

    /**
     * Forwards the paging, filter and full-path settings unchanged to FlrUtils, adding the DTO
     * factory and resolver service and passing null as the final argument.
     */
    private FlrListDto<RecoverableItemDto> wrapListResult(FlrSessionListResult result, int start, int limit, FlrConstants.LIST_FILTER listFilter,
                                                                    boolean addFullPath, FilesystemObjectNameResolver resolver)
    {
        return FlrUtils.wrapListResult(result, start, limit, listFilter, addFullPath, resolver, itemDtoFactory, itemRecoveryResolverService, null);
    }

    /**
     * Performs a listing in one call: it starts a list operation, reads its result straight away
     * and removes the operation. The caller therefore never sees an operation ID.
     */
    @RemotingApiMethod(disableBuffering = true)
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE", "PERMISSION_RUN_OFFICE365_RECOVERY"})
    public FlrListDto<RecoverableItemDto> list(String sessionUuid, @N String path, ApiConstants.RECOVERY_LIST_FILTER listFilter, ApiConstants.RECOVERY_LIST_MODE listMode,
                                               @N Integer start, @N Integer limit) throws ItemRecoveryManagementException {
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        try
        {
            FilesystemObjectNameResolver resolver = itemRecoveryService.getNameResolver(sessionUuid);
            // Client paths are converted through the session's resolver. A null or empty result
            // falls back to the root "/", so an omitted path lists the root.
            path = RtsUtils.convertPath(path, resolver, false);
            path = path == null || path.isEmpty() ? "/" : path;
            // Stays null until the service returns an ID, so the finally block skips removal if
            // starting the operation itself failed.
            String operationId = null;
            FlrConstants.LIST_FILTER targetListFilter = DtoHelperService.convertTo(FlrConstants.LIST_FILTER.class, listFilter);
            FlrConstants.LIST_MODE targetListMode = DtoHelperService.convertTo(FlrConstants.LIST_MODE.class, listMode);
            FlrSessionListResult result;
            try
            {
                // start and limit go to the service as given, possibly null; defaults are applied
                // only when the result is wrapped below.
                ListPathRequest request = new ListPathRequest()
                        .setUuid(sessionUuid)
                        .setPath(path)
                        .setListMode(targetListMode)
                        .setListFilter(targetListFilter)
                        .setStart(start)
                        .setLimit(limit);
                operationId = itemRecoveryService.list(request);
                // The result is read directly after the operation is started, with no polling in
                // this method.
                result = itemRecoveryService.getListResult(sessionUuid, operationId);
            }
            finally
            {
                // Cleanup runs in finally, so the temporary operation is removed whether reading
                // its result succeeded or threw.
                if (operationId != null)
                {
                    try
                    {
                        itemRecoveryService.removeOperation(sessionUuid, operationId);
                    }
                    catch (Throwable t)
                    {
                        // A failed removal is only alerted. It neither masks an exception from the
                        // listing nor fails a listing that succeeded.
                        alerter.error(t);
                    }
                }
            }
            // Null paging values get defaults: start null becomes 0, and limit null becomes
            // FLR_MAX_RETURNED_OBJECT_COUNT_LIMIT. For example, start null and limit 50 wraps the
            // result as (0, 50). addFullPath compares the converted path with "/".
            return wrapListResult(result, Objects.isNull(start) ? 0 : start, Objects.isNull(limit) ? CommonConstants.FLR_MAX_RETURNED_OBJECT_COUNT_LIMIT : limit, targetListFilter, "/".equals(path), resolver);
        }
        catch (Throwable t)
        {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * The path must be non-empty before conversion; an empty conversion result still falls back to
     * "/". The service's string is returned unchanged.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE", "PERMISSION_RUN_OFFICE365_RECOVERY"})
    public String getExtendedInfo(String sessionUuid, String path) throws ItemRecoveryManagementException
    {
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        ValidationUtils.assertNotEmpty(path, "common.error.empty.value", "path");
        try
        {
            FilesystemObjectNameResolver resolver = itemRecoveryService.getNameResolver(sessionUuid);
            path = RtsUtils.convertPath(path, resolver, false);
            path = path == null || path.isEmpty() ? "/" : path;
            return itemRecoveryService.getExtendedInfo(sessionUuid, path);
        }
        catch (Throwable t)
        {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * Fetches a finished operation's result and accepts it only if it is an
     * OlrCollectExtendedInfoResult, whose info is turned into a DTO by the factory.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE", "PERMISSION_RUN_OFFICE365_RECOVERY"})
    public OlrGetExtendedInfoResultDto getExtendedInfoResult(String sessionUuid, String operationId) throws ItemRecoveryManagementException
    {
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        ValidationUtils.assertNotEmpty(operationId, "common.error.empty.value", "operationId");
        try
        {
            Result result = itemRecoveryService.getOperationResult(sessionUuid, operationId);
            if (result == null)
            {
                // Thrown inside the try, so the catch below wraps this localized exception in
                // another ItemRecoveryManagementException.
                throw new ItemRecoveryManagementException(Lang.get("services.olr.empty.operation.result"));
            }

            if (!(result instanceof OlrCollectExtendedInfoResult))
            {
                // Also thrown inside the try and wrapped again by the catch, in the same way as
                // the empty-result case.
                throw new ItemRecoveryManagementException(Lang.get("services.olr.wrong.operation.result.type"));
            }
            OlrExtendedInfoDto infoDto = itemDtoFactory.createExtendedInfo(((OlrCollectExtendedInfoResult) result).getInfo());
            return new OlrGetExtendedInfoResultDto(infoDto);
        }
        catch (Throwable t)
        {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * Starts a search and returns the service's string. The request path is not required, and
     * unlike list() there is no "/" fallback after conversion.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE", "PERMISSION_RUN_OFFICE365_RECOVERY"})
    public String search(SearchRequest request) throws ItemRecoveryManagementException
    {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotEmpty(request.getSessionUuid(), "common.error.empty.value", "sessionUuid");
        ValidationUtils.assertNotNull(request.getFilter(), "common.error.empty.value", "filter");
        try
        {

            FilesystemObjectNameResolver resolver = itemRecoveryService.getNameResolver(request.getSessionUuid());
            String path = RtsUtils.convertPath(request.getPath(), resolver, false);
            TypedDataFilter filter = request.getFilter();
            // Clamps the result count into 1..FLR_MAX_SEARCH_RESULTS. A count of 0, a negative
            // count or one above the maximum becomes the maximum, and a count within range is
            // kept. The caller's filter object is modified in place.
            if (filter.getCount() <= 0 || filter.getCount() > CommonConstants.FLR_MAX_SEARCH_RESULTS)
            {
                filter.setCount(CommonConstants.FLR_MAX_SEARCH_RESULTS);
            }
            return itemRecoveryService.search(request.getSessionUuid(), path, filter);
        }
        catch (Throwable t)
        {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * Removes one operation from a session; list() does the same internally for its own temporary
     * operation.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE", "PERMISSION_RUN_OFFICE365_RECOVERY"})
    public void remove(String sessionUuid, String operationId) throws ItemRecoveryManagementException
    {
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        ValidationUtils.assertNotEmpty(operationId, "common.error.empty.value", "operationId");
        try
        {
            itemRecoveryService.removeOperation(sessionUuid, operationId);
        }
        catch (Throwable t)
        {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * Starts an asynchronous forward of the selected items and returns the service's string. The
     * recipient, subject, names and paths are required, while body and cc may be absent.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE", "PERMISSION_RUN_OFFICE365_RECOVERY"})
    public String forward(ForwardRequest request) throws ItemRecoveryManagementException
    {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotEmpty(request.getSessionUuid(), "common.error.empty.value", "request.sessionUuid");
        ValidationUtils.assertNotEmpty(request.getTo(), "common.error.empty.value", "request.to");
        ValidationUtils.assertNotEmpty(request.getSubject(), "common.error.empty.value", "request.subject");
        ValidationUtils.assertNotEmpty(request.getNames(), "common.error.empty.value", "request.names");
        ValidationUtils.assertNotEmpty(request.getPaths(), "common.error.empty.value", "request.paths");
        try
        {
            FilesystemObjectNameResolver resolver = itemRecoveryService.getNameResolver(request.getSessionUuid());
            // Paths are converted one by one in their original order. The unconverted originals
            // are also sent as origin paths, so the service receives both forms.
            List<String> convertedPaths = new ArrayList<>(request.getPaths().size());
            for (String path : request.getPaths())
            {
                convertedPaths.add(RtsUtils.convertPath(path, resolver, false));
            }
            String resultingFilename = null;
            // Builds a fixed-offset zone from the client's UTC offset in milliseconds. It is used
            // for the pack filename timestamp and is passed on as the client time zone.
            DateTimeZone clientZone = DateTimeZone.forOffsetMillis(request.getClientTimeOffsetToUtc());
            // A resulting filename is produced only when packing: the current time in the client
            // zone is rendered into the localized file-name template. Otherwise the filename stays
            // null.
            if (request.isPack())
            {
                DateTime nowTz = new DateTime().withZone(clientZone);
                String dateStr = RenderingUtils.prettyDate(nowTz.withZone(clientZone), LocaleUtils.getTimestampFormat12());
                resultingFilename = RenderingUtils.renderFilename(Lang.get("services.flr.file.name", dateStr), "-");
            }
            // A missing encoding becomes DEFAULT and is then converted to the download request's
            // encoding enum, which the forward request also uses.
            DownloadRequest.ENCODING encoding = request.getEncoding() != null ? request.getEncoding() : DownloadRequest.ENCODING.DEFAULT;
            ItemForwardRequest forwardRequest = (ItemForwardRequest) new ItemForwardRequest()
                    .setSessionUuid(request.getSessionUuid())
                    .setBody(request.getBody())
                    .setTo(request.getTo())
                    .setCc(request.getCc())
                    .setPaths(convertedPaths)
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
            // setAsync(true) above asks the service to run the forward asynchronously; the
            // returned string comes straight from the service.
            return itemRecoveryService.forward(forwardRequest);
        }
        catch (Throwable t)
        {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * Writes the selected items into an output file and returns that file. Only Exception is
     * caught, so errors propagate unwrapped.
     */
    @RemotingApiMethod(skipResponseWrite = true, killFile = true)
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE", "PERMISSION_RUN_OFFICE365_RECOVERY"})
    public File download(DownloadRequest request) throws ItemRecoveryManagementException
    {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotEmpty(request.getSessionUuid(), "common.error.empty.value", "request.sessionUuid");
        ValidationUtils.assertNotEmpty(request.getPaths(), "common.error.empty.value", "request.paths");
        // Unlike forward, the client offset is required here because it feeds the output file name
        // and the client zone.
        ValidationUtils.assertNotNull(request.getClientTimeOffsetToUtc(), "common.error.empty.value", "request.clientTimeOffsetToUtc");
        try
        {
            DateTimeZone clientZone = DateTimeZone.forOffsetMillis(request.getClientTimeOffsetToUtc());
            FilesystemObjectNameResolver resolver = itemRecoveryService.getNameResolver(request.getSessionUuid());
            List<String> convertedPaths = new ArrayList<>(request.getPaths().size());
            for (String path : request.getPaths())
            {
                convertedPaths.add(RtsUtils.convertPath(path, resolver, false));
            }
            // The file and the stream are created from the same file name, offset, timestamp
            // format and template key. The stream is not closed in this method; it is handed to
            // the service inside the request.
            File outputFile = DownloadUtils.getOutputFile(request.getFileName(), request.getClientTimeOffsetToUtc(), LocaleUtils.getTimestampFormat4(), "services.flr.file.name");
            OutputStream stream = DownloadUtils.createOutputStream(outputFile, request.getFileName(), request.getClientTimeOffsetToUtc(), LocaleUtils.getTimestampFormat4(), "services.flr.file.name");
            DownloadRequest.ENCODING encoding = request.getEncoding() != null ? request.getEncoding() : DownloadRequest.ENCODING.DEFAULT;
            // A loopback caller address is replaced with this server's own hostname before being
            // sent as the request's hostname.
            String callerAddress = CallContext.getCallMetadata().getCallerAddress();
            if (NetUtils.isLocalHost(callerAddress)) {
                callerAddress = NetUtils.getHostname();
            }
            ItemDownloadRequest itemDownloadRequest = new ItemDownloadRequest()
                    .setPack(request.isPack())
                    .setStream(stream)
                    .setPaths(convertedPaths)
                    .setPathObjects(request.getPathObjects())
                    .setUuid(request.getSessionUuid())
                    .setClientTimeZone(clientZone)
                    .setOptions(request.getOptions())
                    .setEncoding(DtoHelperService.convertTo(ItemDownloadRequest.ENCODING.class, encoding))
                    .setOriginPaths(request.getPaths())
                    .setHostname(callerAddress);
            // The file is returned only after the service's download call returns; any exception
            // skips the return and is wrapped below.
            itemRecoveryService.download(itemDownloadRequest);
            return outputFile;
        }
        catch (Exception e)
        {
            throw new ItemRecoveryManagementException(e);
        }
    }

    /**
     * Paths go to the service as sent, without resolver conversion, unlike download and forward.
     */
    @RemotingApiMethod(skipResponseWrite = true)
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE", "PERMISSION_RUN_OFFICE365_RECOVERY"})
    public String checkPaths(CheckPathsRequest request) throws ItemRecoveryManagementException
    {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotEmpty(request.getSessionUuid(), "common.error.empty.value", "request.sessionUuid");
        ValidationUtils.assertNotEmpty(request.getPaths(), "common.error.empty.value", "request.paths");
        try
        {
            String errorText = itemRecoveryService.checkPaths(request.getSessionUuid(), request.getPaths());
            // A null from the service, meaning no error text, becomes an empty string.
            return errorText == null ? "" : errorText;
        }
        catch (Throwable t)
        {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * Closes the session asynchronously and passes the caller's force flag through unchanged.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE", "PERMISSION_RUN_OFFICE365_RECOVERY"})
    public void closeSession(String sessionUuid, boolean force) throws ItemRecoveryManagementException
    {
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        try
        {
            CloseRequest request = new CloseRequest()
                    .setSessionUuid(sessionUuid)
                    .setForce(force)
                    .setAsync(true);
            itemRecoveryService.closeSession(request);
        }
        catch (Throwable t)
        {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * Requires only PERMISSION_RUN_FLR and has no try block, so service exceptions reach the
     * caller as thrown.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_FLR")
    public List<String> convertOsPathToPartitionPath(String sessionUuid, FileSystemRequest fsRequest) throws ItemRecoveryManagementException
    {
        ValidationUtils.assertNotNull(fsRequest, "common.error.empty.value", "fsRequest");
        ValidationUtils.assertNotEmpty(fsRequest.getFileSystemInfoRequests(), "common.error.empty.value", "fsRequest.fileSystemInfoRequests");
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        return itemRecoveryService.convertOsPathToPartitionPath(sessionUuid, fsRequest);
    }

    /**
     * Exports items to a CIFS location. It differs from exportToNfsShare only in the location
     * value and in passing the request's credential DTO.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_FLR")
    public void exportToCifsShare(FileExportRequest request) throws ItemRecoveryManagementException
    {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        // Rejects an empty source list and any empty entry, before any path conversion or service
        // call.
        assertNotEmptyExportSources(request.getPaths());
        ValidationUtils.assertNotEmpty(request.getPath(), "common.error.empty.value", "path");
        ValidationUtils.assertNotNull(request.getClientTimeOffsetToUtc(), "common.error.empty.value", "request.clientTimeOffsetToUtc");

        try
        {
            // Path conversion and filename rendering run while the request is built, inside the
            // try, so their failures are wrapped as well. A resulting filename is always generated
            // here, whereas forward makes one only when packing.
            ItemExportRequest itemExportRequest = new ItemExportRequest()
                    .setLocation(ItemExportRequest.LOCATION.CIFS)
                    .setSessionUuid(request.getSessionUuid())
                    .setPaths(getConvertedPaths(request))
                    .setOriginPaths(request.getPaths())
                    .setPath(request.getPath())
                    .setBoVid(request.getBoVid())
                    .setAdvancedOptions(request.getAdvancedOptions())
                    .setCredentialDto(request.getCredentialDto())
                    .setResultingFilename(getResultingFilename(request))
                    .setClientTimeOffsetToUtc(request.getClientTimeOffsetToUtc())
                    .setPathObjects(request.getPathObjects());
            itemRecoveryService.export(itemExportRequest);
        }
        catch (Throwable t)
        {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * Same export flow as the CIFS variant, with the NFS location and no credentials.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_FLR")
    public void exportToNfsShare(FileExportRequest request) throws ItemRecoveryManagementException
    {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        assertNotEmptyExportSources(request.getPaths());
        ValidationUtils.assertNotEmpty(request.getPath(), "common.error.empty.value", "path");
        ValidationUtils.assertNotNull(request.getClientTimeOffsetToUtc(), "common.error.empty.value", "request.clientTimeOffsetToUtc");

        try
        {
            ItemExportRequest itemExportRequest = new ItemExportRequest()
                    .setLocation(ItemExportRequest.LOCATION.NFS)
                    .setSessionUuid(request.getSessionUuid())
                    .setPaths(getConvertedPaths(request))
                    .setOriginPaths(request.getPaths())
                    .setPath(request.getPath())
                    .setBoVid(request.getBoVid())
                    .setAdvancedOptions(request.getAdvancedOptions())
                    .setResultingFilename(getResultingFilename(request))
                    .setClientTimeOffsetToUtc(request.getClientTimeOffsetToUtc())
                    .setPathObjects(request.getPathObjects());
            itemRecoveryService.export(itemExportRequest);
        }
        catch (Throwable t)
        {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * Fetches the resolver once per request and converts every source path with it, keeping the
     * input order; a resolver lookup failure propagates to the export method's catch.
     */
    private List<String> getConvertedPaths(FileExportRequest request) throws ItemRecoveryServiceException {
        FilesystemObjectNameResolver resolver = itemRecoveryService.getNameResolver(request.getSessionUuid());
        List<String> convertedPaths = new ArrayList<>(request.getPaths().size());
        for (String path : request.getPaths())
        {
            convertedPaths.add(RtsUtils.convertPath(path, resolver, false));
        }
        return convertedPaths;
    }

    /**
     * Renders the localized file name from the current time in the client's zone. Both callers
     * assert that the offset is not null before it reaches forOffsetMillis.
     */
    private String getResultingFilename(FileExportRequest request) {
        DateTimeZone clientZone = DateTimeZone.forOffsetMillis(request.getClientTimeOffsetToUtc());
        DateTime nowTz = new DateTime().withZone(clientZone);
        String dateStr = RenderingUtils.prettyDate(nowTz.withZone(clientZone), LocaleUtils.getTimestampFormat12());
        return RenderingUtils.renderFilename(Lang.get("services.flr.file.name", dateStr), "-");
    }

    /**
     * Reports both an empty list and an empty single entry under the same "paths" field name.
     */
    private void assertNotEmptyExportSources(List<String> exportSources) {
        ValidationUtils.assertNotEmpty(exportSources, "common.error.empty.value", "paths");
        for (String exportSource : exportSources) {
            ValidationUtils.assertNotEmpty(exportSource, "common.error.empty.value", "paths");
        }
    }

    /**
     * Copies uuid, savepoint uuid and duration, converts the session type to the DTO enum and
     * always passes null as the last constructor argument.
     */
    private SessionInfoDto toDto(SessionInfo si)
    {
        return new SessionInfoDto(si.getUuid(), DtoHelperService.convertTo(SessionInfoDto.TYPE.class, si.getType()), si.getSavepointUuid(), si.getDurationSeconds(), null);
    }

}
