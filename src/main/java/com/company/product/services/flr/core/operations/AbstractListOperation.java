package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.flr.call.FlrOpenResult;
import com.company.product.api.plugin.features.flr.model.FlrDisk;
import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.flr.model.FlrFolder;
import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.features.olr.call.OlrListResult;
import com.company.product.api.plugin.features.olr.call.OlrOpenRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.call.ListPathRequest;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OlrSessionInfo;

import java.util.Arrays;
import java.util.Objects;

/**
 * Lists the items of a file system or of an application database within a session.
 */
public abstract class AbstractListOperation<
        T extends AbstractSessionContext<T, S>,
        S extends Session<?, ?, ListRequest, ListResult, ?, ?, ?>,
        ListResult extends Result>
        extends AbstractItemRecoveryOperation<T, S> {

    protected abstract void listItems(final String path, final T sessionContext, final ItemRecoveryOperation operation, final Integer start, final Integer limit, FlrConstants.LIST_FILTER listFilter)
            throws ItemRecoveryServiceException, GenericException;
    protected abstract void listRootFilesystem(final String path, final T sessionContext, final ItemRecoveryOperation operation);
    protected abstract void listRootApplicationDatabase(final String path, final T sessionContext, final ItemRecoveryOperation operation);
    protected abstract void openApplicationDatabase(final String path, final T sessionContext, final ItemRecoveryOperation operation) throws GenericException;
    protected abstract RestorableItem[] getRestorableItems(ListResult listResult);


    /**
     * Returns the operation id at once. A cache hit returns an operation that has already
     * succeeded. Otherwise the listing runs on the caller's thread before the id is returned.
     */
    public String run(ListPathRequest request) throws ItemRecoveryServiceException {
        try {

            // Setup the request parameters.
            final String uuid = request.getUuid();
            final String path = request.getPath();
            Integer start = request.getStart();
            Integer limit = request.getLimit();

            // A request that starts at 0 or has no limit is given a limit of 10000, even if it set
            // its own. For example, start 0 with limit 50 becomes start 0 with limit 10000.
            if ((Objects.nonNull(start) && start == 0) || limit == null) {
                limit = 10000;
            }
            if (start == null) {
                start = 0;
            }

            // Looked up before the lock is taken, so the context itself must exist outside any
            // session lock.
            final T sessionContext = retrieveContext(uuid);

            alerter.l7info("services.flr.before.list", sessionContext.getUuid(), path, request.getListFilter(),
                    request.getListMode(), start, limit);

            // The operation is indexed before the cache lookup, so the returned id resolves even
            // when the cached result is used.
            final ItemRecoveryOperation operation = new ItemRecoveryOperation(false);

            // ************** SYNC **************
            synchronized (sessionContext.getLOCK()) {
                assertActive(sessionContext);

                // Index this operation with a unique id.
                sessionContext.getOperations().put(operation.getId(), operation);

                FlrSessionListResult cached = getCachedResult(request, sessionContext);
                boolean cacheIsValid = Objects.nonNull(cached);

                if (Objects.nonNull(cached)) {
                    // The cached entry only serves windows inside [cachedStart, cachedStart +
                    // cachedCount]. With 0/100 cached, start 50 with limit 50 ends at 100 and is
                    // served, but start 50 with limit 60 ends at 110 and is listed again. If any
                    // of the four values is null, the entry is used as is.
                    final Integer cachedStart = cached.getStart();
                    final Integer cachedCount = cached.getCount();

                    // if pagination is invalid for cached object, invalidate it.
                    if (Objects.nonNull(start) && Objects.nonNull(limit) && Objects.nonNull(cachedStart) && Objects.nonNull(cachedCount)
                            && (
                            start < cachedStart
                                    || start > cachedStart + cachedCount
                                    || start + limit > cachedStart + cachedCount)) {

                        alerter.l7info("services.flr.list.cache2", sessionContext.getUuid(), path);
                        cacheIsValid = false;
                    }
                }

                if (cacheIsValid) {
                    operation.setResult(cached)
                            .setSucceeded();

                    alerter.l7info("services.flr.list.cache", sessionContext.getUuid(), path);
                    return operation.getId();
                }
            }

            // The listing runs outside the session lock, so other operations on the session can
            // proceed while the backend answers.
            try {
                switch (request.getListMode()) {

                    case NORMAL:
                        this.listItems(path, sessionContext, operation, start, limit, request.getListFilter());
                        break;
                    case FS_ROOT:
                        this.listRootFilesystem(path, sessionContext, operation);
                        break;
                    case APP_ROOT:
                        this.listRootApplicationDatabase(path, sessionContext, operation);
                        break;
                    case APP_CONTENTS:
                        this.openApplicationDatabase(path, sessionContext, operation);
                        break;
                }

                // Log the outcome of the list.
                final Result result = operation.getResult();
                // The result can be null if the selected list method did not set one. The log then
                // shows "null" instead of failing on the cast.
                alerter.l7info("services.flr.list.done", sessionContext.getUuid(),
                        Objects.isNull(result)? "null" : ((FlrSessionListResult) result).getObjectCount(),
                        Objects.isNull(result)? "null" : ((FlrSessionListResult) result).getTotal(), path);

            } catch (Throwable t) {
                // Marks the operation failed before rethrowing, so pollers of the id see the
                // failure, not a started operation.
                operation.setFailed();
                throw t;
            }

            return operation.getId();

        }
        catch (Throwable t) {
            // Every throwable, including ItemRecoveryServiceException, is wrapped again here.
            throw new ItemRecoveryServiceException(t);
        }
    }


    /**
     * Must build the same key that the list methods store under: the bare path, or the path
     * followed by the filter's toString in NORMAL mode with OLR support. For example, "/db1/t"
     * with CONTAINERS_ONLY gives "/db1/tCONTAINERS_ONLY".
     */
    private FlrSessionListResult getCachedResult(ListPathRequest request, T sessionContext) {

        // Handle the cache.
        final String path = request.getPath();

        boolean needAdditionalParameterForCacheKey = (request.getListMode() == FlrConstants.LIST_MODE.NORMAL) && sessionContext.isOlrSupport();
        String cacheKey = path;
        // We process OLR call, so we should init cache with this parameters
        if (needAdditionalParameterForCacheKey) {
            cacheKey = cacheKey + request.getListFilter().toString();
        }

        return sessionContext.getListResultCache().get(cacheKey);
    }


    /**
     * Lists items from the filesystem.
     *
     * @param path           The path or id of the object to list in the filesystem.
     * @param sessionContext The context of this session that contains it.
     * @param operation      The overall operation to list objects.
     * @throws ItemRecoveryServiceException If the list fails.
     */
    protected void listFilesystem(final String path, final T sessionContext, final ItemRecoveryOperation operation)
            throws ItemRecoveryServiceException, GenericException {

        // "/disk1" gives ["", "disk1"] and the leading empty part is dropped. "/" splits to an
        // empty array and falls through to the session list.
        String[] pathComponents = path.split("/");

        if (pathComponents.length > 0 && "".equals(pathComponents[0])) {
            pathComponents = Arrays.copyOfRange(pathComponents, 1, pathComponents.length);
        }

        // A single component is a disk uuid. Its partitions come from the successful open result,
        // not from the session.
        if (pathComponents.length == 1) {

            // Use the open physical disk operation result to find the selected disk in the list of disks.

            final FlrOpenResult result =
                    (FlrOpenResult) this.findOpenOperationResult(sessionContext, FlrOpenRequest.class);
            Object[] items = FlrConstants.EMPTY_LIST;

            // If there is no open result, no matching disk or no partitions, an empty OK result is
            // returned instead of an error.
            if (result != null) {
                for (final FlrDisk disk : result.getDisks()) {
                    if (disk.getUuid().equals(pathComponents[0])) {
                        items = disk.getPartitions() != null ? disk.getPartitions() : FlrConstants.EMPTY_LIST;
                        break;
                    }
                }
            }

            final FlrSessionListResult listResult =
                    new FlrSessionListResult(
                            (RestorableItem[]) items, path, sessionContext.isOlrSupport(), false,
                            FlrConstants.LIST_RESULT.OK, null, null, items.length);

            this.completeListOperation(sessionContext, operation, path, listResult);
        }
        else {

            // No start, limit or filter is given, so the cached result has null paging and is
            // never invalidated by pagination.
            final ListRequest request = new ListRequest(path, null, null, null, null);

            synchronized (sessionContext.getLOCK()) {
                operation.setRequest(request).setStarted();
            }

            final S session = this.retrieveSession(sessionContext);

            ListResult result = session.list(request);
            this.assertHasResult(result);

            Object[] restorableItems = this.getRestorableItems(result);

            // getRestorableItems may return null. It is treated as an empty listing so that
            // sorting and the count still work.
            if (Objects.isNull(restorableItems)) {
                restorableItems = FlrConstants.EMPTY_LIST;
            }

            // Sorts in place before the array is cached, so cache hits return the same order.
            this.sortFilesystemResult((RestorableItem[]) restorableItems);

            final FlrSessionListResult listResult =
                    new FlrSessionListResult(
                            (RestorableItem[]) restorableItems, path, sessionContext.isOlrSupport(), false, FlrConstants.LIST_RESULT.OK, null, null, ((RestorableItem[]) restorableItems).length);

            this.completeListOperation(sessionContext, operation, path, listResult);
        }
    }


    /**
     * Lists application database elements of a backed up Table.
     *
     * @param path           The path or ID of the object to list.
     * @param sessionInfo    The information about the session.
     * @param sessionContext The overall session context query.
     * @param operation      The overall operation to list objects.
     * @param start          Start index.
     * @param limit          Maximum number of items to be retrieved.
     * @param listFilter     Which kinds of items to list.
     * @throws ItemRecoveryServiceException If the list fails.
     */
    protected void listApplicationDatabase(
            final String path, final OlrSessionInfo sessionInfo, final T sessionContext,
            final ItemRecoveryOperation operation, Integer start, Integer limit, FlrConstants.LIST_FILTER listFilter)
            throws ItemRecoveryServiceException, GenericException {


        // A null listFilter throws on this switch. Any value not listed here maps to ALL.
        final ListRequest.FILTER filter;
        switch (listFilter) {
            case CONTAINERS_ONLY:
                filter = ListRequest.FILTER.CONTAINERS_ONLY;
                break;
            case NON_CONTAINERS_ONLY:
                filter = ListRequest.FILTER.NON_CONTAINERS_ONLY;
                break;
            default:
                filter = ListRequest.FILTER.ALL;
                break;
        }


        // The leading session path is removed. For example, session path "/db1" with
        // "/db1/t" gives "/t".
        final String relativePath = getRelativeSessionPath(sessionInfo, path);
        final ListRequest request = new ListRequest(relativePath, start, limit, null, filter);

        synchronized (sessionContext.getLOCK()) {
            operation.setRequest(request).setStarted();
        }


        final OlrListResult result = sessionInfo.getSession().list(request);
        assertHasResult(result);

        // Sort the items only when the result will be cached.
        if (willBeCached(result.getTotal())) {
            // Items are only sorted when willBeCached accepts the total. Otherwise the backend
            // order is kept.
            itemRecoveryResolverService.sortListResult(sessionInfo.getType(), result.getItems());
        }

        final FlrSessionListResult listResult =
                new FlrSessionListResult(
                        result.getItems(), path, sessionContext.isOlrSupport(), true, FlrConstants.LIST_RESULT.OK, start, limit, result.getTotal());

        // Matches the key getCachedResult builds for NORMAL mode with OLR support.
        String cacheKey = path + listFilter.toString();
        this.completeListOperation(sessionContext, operation, cacheKey, listResult);
    }

    private String getRelativeSessionPath(OlrSessionInfo sessionInfo, String path) {
        final String sessionPath = sessionInfo.getPath();
        return path.startsWith(sessionPath) ? path.substring(sessionPath.length()) : path;
    }


    /**
     * Sets the operation as complete once it is determined that it has been completed successfully.
     *
     * @param operation The operation and its context that has completed successfully.
     * @param listResult The result of the list, which is also cached under the given path.
     */
    protected void completeListOperation(T sessionContext, ItemRecoveryOperation operation, String path, FlrSessionListResult listResult) {
        // The result and its cache entry are published under the lock that run reads the cache
        // with. A concurrent request sees both or neither.
        synchronized (sessionContext.getLOCK()) {
            operation.setResult(listResult).setSucceeded();
            addResultToCache(sessionContext, path, listResult);
        }
    }


    /**
     * Folders come before all other items, and each group is ordered by name ignoring case. Every
     * non-folder must be an FlrFile, or the cast throws.
     */
    protected void sortFilesystemResult(RestorableItem[] files) {
        Arrays.sort(files, (f1, f2) -> {
            final boolean f1Folder = f1 instanceof FlrFolder;
            final boolean f2Folder = f2 instanceof FlrFolder;

            if (f1Folder || f2Folder) {
                return f1Folder ?
                        (f2Folder ? ((FlrFolder) f1).getName().compareToIgnoreCase((((FlrFolder) f2).getName())) : -1) :
                        1;
            }
            else {
                return ((FlrFile) f1).getName().compareToIgnoreCase((((FlrFile) f2).getName()));
            }
        });
    }


    /**
     * Finds a successful open operation with the same type of request, and return the result.
     *
     * @param sessionContext     The session context.
     * @param openRequestClass  The class of the request to find with.
     * @return The open result obtained during open operation.
     */
    protected Result findOpenOperationResult(T sessionContext, Class<? extends Request> openRequestClass) {

        synchronized (sessionContext.getLOCK()) {
            for (ItemRecoveryOperation operation : sessionContext.getOperations().values()) {

                Request request = operation.getRequest();

                // The class must match exactly, so subclasses of openRequestClass are not found.
                // The first succeeded match met in iteration is returned.
                if (Objects.nonNull(request) && request.getClass().equals(openRequestClass)) {
                    if (operation.isSucceeded()) {
                        return operation.getResult();
                    }
                }
            }
        }
        return null;
    }


    protected FlrSessionListResult findOlrOpenOperationResult(T sessionContext, final String path) {
        synchronized (sessionContext.getLOCK()) {
            for (ItemRecoveryOperation operation : sessionContext.getOperations().values()) {
                // Unlike findOpenOperationResult, instanceof also accepts subclasses of
                // OlrOpenRequest. Only succeeded operations for exactly this path count.
                if (operation.getRequest() instanceof OlrOpenRequest) {
                    FlrSessionListResult result = (FlrSessionListResult) operation.getResult();
                    if (operation.isSucceeded() && Objects.nonNull(result)) {
                        if (path.equals(result.getPath())) {
                            return result;
                        }
                    }
                }
            }
        }
        return null;
    }
}
