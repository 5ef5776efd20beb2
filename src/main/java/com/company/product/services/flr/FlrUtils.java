/*
 * Turns item-recovery list and search results into paged DTO lists, reports a session's state, and
 * builds readable error text. wrapListResult picks between two paths. The windowed path uses a
 * result that already holds a slice of the list, offset by its start. The filtering path scans the
 * whole array and counts matches itself. wrapSearchListResult rebuilds each hit's parent path
 * relative to the search path and then sorts the hits. getState validates the session id, then
 * reads and prolongs the stored context through getStateAndProlong, which copies the context's OLR
 * session map while holding the context's lock.
 */
package com.company.product.services.flr;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.features.flr.FlrException;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.itemrestore.model.PathableRestorableItem;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.services.recovery.ItemRecoveryManagementException;
import com.company.product.api.services.recovery.dto.FlrListDto;
import com.company.product.api.services.recovery.dto.FlrSessionStateDto;
import com.company.product.api.services.recovery.dto.OlrSessionInfoDto;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.flr.core.ItemRecoveryResolverService;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.call.ProlongResponse;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.flr.facade.ItemDtoFactory;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.utils.Utils;
import com.company.product.utils.ValidationUtils;
import com.company.product.utils.web.WebUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.exception.ExceptionUtils;

public final class FlrUtils {

    /**
     * Pairs the DTOs for one page with the total that the caller reports; the total can be larger
     * than the page.
     */
    private static class WrappedListResult {
        private List<RecoverableItemDto> nodes;
        private int totalCount;

        WrappedListResult(List<RecoverableItemDto> nodes, int totalCount) {
            this.totalCount = totalCount;
            this.nodes = nodes;
        }

        public List<RecoverableItemDto> getNodes() {
            return nodes;
        }

        public int getTotalCount() {
            return totalCount;
        }
    }

    private FlrUtils() {

    }

    /**
     * Chooses the windowed OLR path or the filtering FLR path by result.isOlrResult(), then wraps
     * the page, its total and the converted result status. hasMore is always false here, whereas
     * wrapSearchListResult copies it from the result.
     */
    public static FlrListDto<RecoverableItemDto> wrapListResult(FlrSessionListResult result, int start, int limit,
                                                                FlrConstants.LIST_FILTER listFilter, boolean addFullPath,
                                                                FilesystemObjectNameResolver resolver, ItemDtoFactory itemDtoFactory,
                                                                ItemRecoveryResolverService itemRecoveryResolverService, String dbName) {

        WrappedListResult wrappedListResult = result.isOlrResult()
                ? prepareWrappedOlrListResult(result, start, limit, listFilter, addFullPath, resolver, itemDtoFactory, dbName)
                : prepareWrappedFlrListResult(result, start, limit, listFilter, addFullPath, resolver, itemDtoFactory,
                itemRecoveryResolverService, dbName);

        return new FlrListDto<>(wrappedListResult.getNodes(), wrappedListResult.getTotalCount(), false,
                DtoHelperService.convertTo(ApiConstants.RECOVERY_LIST_RESULT.class, result.getResult()));
    }

    /**
     * The result holds a slice of a larger list whose absolute offset is result.getStart(). The
     * requested absolute start is therefore shifted into array indexes, and the total comes from
     * result.getTotal() rather than from the slice size.
     */
    private static WrappedListResult prepareWrappedOlrListResult(FlrSessionListResult result, int start, int limit,
                                                                 FlrConstants.LIST_FILTER listFilter, boolean addFullPath,
                                                                 FilesystemObjectNameResolver resolver, ItemDtoFactory itemDtoFactory,
                                                                 String dbName) {

        RestorableItem[] objects = result.getObjects();
        int listSize = Objects.nonNull(objects) ? objects.length : 0;

        // A negative start counts as 0, and a negative limit yields a single item; otherwise the
        // page is capped at the shared maximum.
        int extractionStart = Math.max(start, 0);
        int extractionLimit = limit < 0 ? 1 : Math.min(limit, CommonConstants.FLR_MAX_RETURNED_OBJECT_COUNT_LIMIT);
        // The capacity uses the limit before it is turned into an end index below.
        List<RecoverableItemDto> nodes = new ArrayList<>(Math.min(listSize, extractionLimit));

        Integer resultStart = result.getStart();
        if (Objects.nonNull(resultStart)) {
            // Example: a start of 105 with a slice beginning at 100 gives array index 5.
            extractionStart -= resultStart;
        }
        // extractionLimit becomes an exclusive end index. With index 5, limit 10 and 40 items, the
        // end is 15. With index 20, limit 50 and 40 items, the window would run past the slice, so
        // the end is clamped to 40.
        if (extractionStart + extractionLimit > listSize) {
            extractionLimit = listSize;
        } else {
            extractionLimit += extractionStart;
        }

        if (Objects.nonNull(objects)) {
            for (int i = extractionStart; i < extractionLimit; i++) {
                RecoverableItemDto node = itemDtoFactory.create(objects[i], resolver, listFilter == FlrConstants.LIST_FILTER.CONTAINERS_ONLY,
                        addFullPath, dbName);
                // Items the factory turns into null are dropped, so the page can be shorter than
                // the window.
                if (Objects.nonNull(node)) {
                    nodes.add(node);
                }
            }
        }
        return new WrappedListResult(nodes, result.getTotal());
    }

    /**
     * Scans the whole array, applies the filter and counts every non-null match in totalAvailable.
     * DTOs are created only for matches whose position among the matches falls in [start, start +
     * limit).
     */
    private static WrappedListResult prepareWrappedFlrListResult(FlrSessionListResult result, int start, int limit,
                                                                 FlrConstants.LIST_FILTER listFilter, boolean addFullPath,
                                                                 FilesystemObjectNameResolver resolver, ItemDtoFactory itemDtoFactory,
                                                                 ItemRecoveryResolverService itemRecoveryResolverService, String dbName) {

        RestorableItem[] objects = result.getObjects();

        int extractionStart = Math.max(start, 0);
        int extractionLimit = limit < 0 ? 1 : Math.min(limit, CommonConstants.FLR_MAX_RETURNED_OBJECT_COUNT_LIMIT);
        List<RecoverableItemDto> nodes;
        int totalAvailable = 0;

        int listSize = Objects.nonNull(objects) ? objects.length : 0;
        // start is compared raw here. An empty array, or a start at or past the array length,
        // gives an empty page with a total of 0.
        if (listSize > 0 && start < listSize) {
            int extracted = 0;
            nodes = new ArrayList<>(Math.min(listSize, extractionLimit));
            for (int i = 0; i < listSize; i++) {
                RestorableItem object = objects[i];
                if (Objects.nonNull(object)) {
                    boolean isContainer = itemRecoveryResolverService.isContainer(result.isOlrSupport(), object);
                    boolean canExtract = true;
                    // A null filter throws NullPointerException at this switch once a non-null
                    // object is reached. The default branch fires only for enum values not listed.
                    switch (listFilter) {
                        case CONTAINERS_ONLY:
                            canExtract = isContainer;
                            break;
                        case NON_CONTAINERS_ONLY:
                            canExtract = !isContainer;
                            break;
                        case NORMAL:
                            canExtract = true;
                            break;
                        default:
                            throw new FeatureNotSupportedException("filter type is not supported: " + listFilter);
                    }
                    if (canExtract) {
                        // totalAvailable is the match's position before it is counted. Example:
                        // with six containers, CONTAINERS_ONLY, start 2 and limit 3, the third to
                        // fifth containers are returned and the total is 6. extracted also counts
                        // null DTOs, so a dropped item still uses up a place in the page.
                        if (totalAvailable >= extractionStart && extracted < extractionLimit) {
                            RecoverableItemDto node = itemDtoFactory.create(object, resolver, listFilter == FlrConstants.LIST_FILTER.CONTAINERS_ONLY,
                                    addFullPath, dbName);
                            if (Objects.nonNull(node)) {
                                nodes.add(node);
                            }
                            extracted++;
                        }
                        totalAvailable++;
                    }
                }
            }
        } else {
            nodes = Collections.emptyList();
        }
        return new WrappedListResult(nodes, totalAvailable);
    }

    /**
     * Builds the search list. Every object becomes a DTO without a full path, and its parent path
     * is set relative to the searched folder in UI form. The list is then sorted and its size
     * becomes the total. hasMore is copied from the result.
     */
    public static <T extends PathableRestorableItem> FlrListDto<RecoverableItemDto> wrapSearchListResult(FlrSessionListResult result,
                                                                                                         ItemDtoFactory itemDtoFactory,
                                                                                                         Class<T> objectClass,
                                                                                                         FilesystemObjectNameResolver resolver) {
        String searchPath = result.getPath();
        // Without a resolver, the raw search path doubles as the UI path.
        String searchPathUi = Objects.nonNull(resolver) ? RtsUtils.convertPath(searchPath, resolver, true) : searchPath;

        boolean isSearchEndsWithSlash = searchPath.endsWith("/");
        boolean searchPathUiEndsWithSlash = searchPathUi.endsWith("/");
        // Length of the UI search path plus one trailing slash, which is the prefix cut from each
        // hit's UI path. Example: search path /vol with no resolver gives 5, so a hit at a/b
        // becomes /vol/a/b with parent path a/b.
        int junkSearchPartLen = (searchPathUiEndsWithSlash ? searchPathUi : searchPathUi + "/").length();

        boolean olrResult = result.isOlrResult();
        RestorableItem[] objects = result.getObjects();

        List<RecoverableItemDto> nodes;
        int total;
        if (objects != null) {
            nodes = new ArrayList<>(100);

            for (RestorableItem object : result.getObjects()) {
                RecoverableItemDto node = itemDtoFactory.create(object, resolver, false, false, null);
                if (node != null) {

                    //Warn: the search endpoint returns unified result for different item types
                    //Could get few items with the same displayed path, e.g. AD OBJECT/f1/f2 and MAILBOX/f1/f2
                    //path in the UI/FLR is formed by sequential composition: /+session_path+/+FS_object_path
                    //FS_object_path may not contain the app type prefix like /MAILBOX (if native element) and /AD OBJECT (if subnode db type)
                    if (objectClass.isInstance(object)) {

                        T pathableRestorableItem = objectClass.cast(object);
                        String fsPath = pathableRestorableItem.getPath();
                        if (fsPath == null) {
                            //AD subnode root, now use appTitle, shift has no effect
                            node.setParentPath("");
                        } else {
                            // A slash is inserted only when the search path lacks one, so /vol/
                            // and /vol both give /vol/a/b for fsPath a/b.
                            String uiPath = RtsUtils.convertPath(isSearchEndsWithSlash ? searchPath + fsPath : searchPath + "/" + fsPath,
                                    resolver, true);
                            node.setParentPath(uiPath.substring(junkSearchPartLen));
                        }
                    } else {
                        //Native node, appTitle, shift has no effect
                        node.setParentPath("");
                    }

                    nodes.add(node);
                }
            }

            total = sortRecoverableItemDtoList(olrResult, nodes);

        } else {
            nodes = Collections.emptyList();
            total = 0;
        }

        ApiConstants.RECOVERY_LIST_RESULT status = DtoHelperService.convertTo(ApiConstants.RECOVERY_LIST_RESULT.class, result.getResult());
        return new FlrListDto<>(nodes, total, result.isHasMore(), status);
    }

    /**
     * Sorts in place and returns the list size. OLR results are ordered by name alone, ignoring
     * case. Otherwise, items whose type equals TYPE_FOLDER (3) come first, and each group is
     * ordered by name, ignoring case.
     */
    private static int sortRecoverableItemDtoList(boolean olrResult, List<RecoverableItemDto> recoverableItemDtoList) {
        recoverableItemDtoList.sort((f1, f2) -> {
            // files must be after folder
            if (olrResult) {
                // Because searching by name does not take into account different types of objects (DB, mailbox)
                // - show folder and file in order of search.
                return f1.getName().compareToIgnoreCase(f2.getName());
            } else {
                boolean f1Folder = FlrConstants.TYPE_FOLDER == f1.getType();
                boolean f2Folder = FlrConstants.TYPE_FOLDER == f2.getType();
                if (f1Folder || f2Folder) {
                    if (f1Folder && f2Folder) {
                        return f1.getName().compareToIgnoreCase(f2.getName());
                    }
                    return f1Folder ? -1 : 1;
                }
                return f1.getName().compareToIgnoreCase(f2.getName());
            }
        });
        return recoverableItemDtoList.size();
    }

    /**
     * Returns null when no stored context exists for the id. Otherwise it maps the context state,
     * the last download operation id, the active-downloads flag and each OLR session path to DTOs.
     * Validation runs before the try, so an empty id surfaces as the validator's exception. Any
     * failure inside, including ItemRecoveryServiceException from getStateAndProlong, is wrapped
     * in ItemRecoveryManagementException.
     */
    public static FlrSessionStateDto getState(String sessionUuid, EphemeralDataService ephemeralDataService,
                                              FilesystemObjectNameResolver filesystemObjectNameResolver) throws
            ItemRecoveryManagementException {
        validateSessionUuid(sessionUuid);
        try {
            ProlongResponse prolongResponse = getStateAndProlong(sessionUuid, ephemeralDataService);
            if (!prolongResponse.isExists()) {
                return null;
            }else {
                List<OlrSessionInfoDto> olrSessions;
                Map<String, FlrConstants.APP_TYPE> olrSessionInfo = prolongResponse.getOlrSessionInfo();
                if (Objects.nonNull(olrSessionInfo)) {
                    olrSessions = new ArrayList<>(olrSessionInfo.size());

                    for (String path : olrSessionInfo.keySet()) {
                        // Each DTO carries the UI path alongside the raw path; with no resolver
                        // the two are the same.
                        String uiPath = Objects.nonNull(filesystemObjectNameResolver) ?
                                RtsUtils.convertPath(path, filesystemObjectNameResolver, true) : path;
                        FlrConstants.APP_TYPE appType = olrSessionInfo.get(path);
                        OlrSessionInfoDto olrSessionInfoDto = new OlrSessionInfoDto(uiPath, path,
                                DtoHelperService.convertTo(ApiConstants.RECOVERY_APP_TYPE.class, appType));
                        olrSessions.add(olrSessionInfoDto);
                    }
                } else {
                    olrSessions = Collections.emptyList();
                }
                return new FlrSessionStateDto(DtoHelperService.convertTo(ApiConstants.RECOVERY_SESSION_STATE.class, prolongResponse.getState()),
                        prolongResponse.getLastDownloadOperationId(), prolongResponse.isActiveDownloads(), olrSessions);
            }
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * Delegates to ValidationUtils.assertNotEmpty with the common empty-value message key and the
     * parameter name sessionUuid.
     */
    public static void validateSessionUuid(String sessionUuid) {
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
    }

    /**
     * Fetches the context stored for this id under ITEM_RECOVERY_SERVICE through the store's
     * getAndProlong call. T and S are only inferred, so the cast checks nothing at runtime. A
     * missing context gives a not-exists response, and any Throwable is wrapped in
     * ItemRecoveryServiceException.
     */
    private static <T extends AbstractSessionContext<T, S>, S extends Session> ProlongResponse getStateAndProlong(String sessionUuid,
                                                                                                                  EphemeralDataService ephemeralDataService)
                                                                                                                          throws ItemRecoveryServiceException {
        try {
            @SuppressWarnings("unchecked")
            T abstractSessionContext = (T) ephemeralDataService.getAndProlong(FlrConstants.SOURCE_ITEM_RECOVERY_SERVICE, sessionUuid);
            if (!Objects.nonNull(abstractSessionContext)) {
                return new ProlongResponse(false);
            } else {
                // The context's lock is held while its OLR sessions and state are read.
                // Path-to-type pairs are copied into a new map, so the response does not share the
                // context's live map.
                synchronized (abstractSessionContext.getLOCK()) {
                    Map<String, OlrSessionInfo> olrSessions = abstractSessionContext.getOlrSessions();
                    Map<String, FlrConstants.APP_TYPE> olrSessionInfo = new HashMap<>(olrSessions.size());
                    for (String path : olrSessions.keySet()) {
                        olrSessionInfo.put(path, olrSessions.get(path).getType());
                    }
                    return new ProlongResponse(true, abstractSessionContext.getState(), abstractSessionContext.getLastDownloadOperationId(),
                            abstractSessionContext.isProlongableOperationInProgress(), olrSessionInfo);
                }
            }
        } catch (Throwable t) {
            throw new ItemRecoveryServiceException(t);
        }
    }

    /**
     * Looks for an FlrException in the cause chain; ExceptionUtils.indexOfThrowable matches that
     * exact class, not subclasses. With none found, the top throwable's description is returned.
     * An unsupported source format maps to a localized message. An internal error caused by a
     * client abort maps to another localized message, and any other internal error returns its own
     * message. All other reasons return the exception's description.
     */
    public static String getReasonTextByErrorCode(Throwable throwable) {
        int index = ExceptionUtils.indexOfThrowable(throwable, FlrException.class);
        if (index == -1) {
            return Utils.getDescription(throwable);
        }

        // getThrowableList walks the same cause chain as indexOfThrowable, so the index picks out
        // the FlrException that was found.
        FlrException flrException = (FlrException) ExceptionUtils.getThrowableList(throwable).get(index);
        final String reason;
        if (FlrException.FlrFailureReason.TRANSPORTER_SOURCE_NOT_SUPPORTED_FORMAT == flrException.getReason()) {
            reason = Lang.get("services.flr.error.not.supported.format");
        } else if (FlrException.FlrFailureReason.INTERNAL_ERROR == flrException.getReason()) {
            reason = WebUtils.wasAborted(flrException.getRootCause())
                    ? Lang.get("services.flr.error.client.aborted") : flrException.getMessage();
        } else {
            reason = Utils.getDescription(flrException);
        }
        return reason;
    }
}
