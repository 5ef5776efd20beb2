/*
 * Starts an item search inside an open recovery session and runs it as a queued background task,
 * returning an operation id that callers can poll. The caller's path and filter become either an
 * application-level (OLR) request with typed criteria or a plain file-level request with one text
 * token. The operation is registered in the context's operation map before the task is queued. The
 * task sends the request to whichever session implementation is present, then normalises the
 * result and records success or failure on that operation. Every change to context or operation
 * state happens while holding the context's LOCK.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.flr.call.FlrSearchRequest;
import com.company.product.api.plugin.features.flr.call.FlrSearchResult;
import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.flr.model.FlrFsObject;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.call.SearchRequest;
import com.company.product.api.plugin.features.itemrestore.model.ItemRestoreSession;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.features.olr.OlrSearchAttribute;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.features.olr.call.OlrSearchRequest;
import com.company.product.api.plugin.features.olr.call.OlrSearchResult;
import com.company.product.api.plugin.features.olr.call.search.BasicCriterion;
import com.company.product.api.plugin.features.olr.call.search.SearchCriteria;
import com.company.product.api.plugin.features.olr.call.search.SearchCriterion;
import com.company.product.api.plugin.features.olr.exchange.model.Folder;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.OlrUtils;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.ui.api.filter.TypedDataFilter;
import com.company.product.utils.Utils;
import com.nakivo.nbr.controller.backup.filelevelflr.FileLevelFlrSessionImpl;
import com.nakivo.nbr.controller.backup.nasflr.NasFlrSessionImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Subclasses supply the context lookup, the active-state check, the alerting, the task executor
 * and the OLR session lookup for a path, which this class combines into one search flow.
 */
public abstract class SearchOperation<T extends AbstractSessionContext<T, S>, S extends Session>
        extends AbstractItemRecoveryOperation<T, S> implements OlrSessionInfoHolder<T, S> {
    /**
     * The returned id is available before the search finishes; progress, the found count and the
     * final result are read later from the operation stored under that id.
     */
    public String run(String uuid, String path, TypedDataFilter filter) throws ItemRecoveryServiceException {
        try {
            T sessionContext = retrieveContext(uuid);
            ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
            // The active check, building the request and registering the operation all happen
            // under one lock, so the session cannot change state between the check and the
            // registration.
            synchronized (sessionContext.getLOCK()) {
                assertActive(sessionContext);
                alerter.l7info("services.flr.before.search", new Object[]{
                        sessionContext.getUuid(), path, filter.toString()});
                Map<String, List<DataFilterCriterion>> criteriaToTypeMap = filter.getCriteria();
                OlrSessionInfo sessionInfo = getOlrSessionInfo(sessionContext, path);
                // OLR mode needs both a context with OLR support and session info found for this
                // path; if either is missing, the file-level branch is used instead.
                boolean olrMode = sessionContext.isOlrSupport() && Objects.nonNull(sessionInfo);
                Request request;
                if (olrMode) {
                    // The OLR session expects a path relative to its own root, so the absolute
                    // path from the caller is rebased onto the session info path.
                    String resultantPath = OlrUtils.olrAbsoluteToRelative(sessionInfo.getPath(), path);
                    Map<String, SearchCriteria> targetCriteriaMap = convertOlrCriteria(criteriaToTypeMap, sessionInfo.getType());
                    // The listener runs on the search thread and sets progress and the running
                    // found count directly on the operation object.
                    request = new OlrSearchRequest(resultantPath, filter.getCount(),
                            (totalFound, progress) -> operation.setProgress(progress).setFound(totalFound),
                            targetCriteriaMap);
                } else {
                    // File-level search reads only the value of the first criterion under
                    // "DEFAULT_TYPE"; a missing key or an empty list throws here, and the catch
                    // below wraps that error.
                    List<DataFilterCriterion> defaultCriteria = criteriaToTypeMap.get("DEFAULT_TYPE");
                    String token = defaultCriteria.get(0).getValue();
                    request = new FlrSearchRequest(path, filter.getCount(),
                            (totalFound, progress) -> operation.setProgress(progress).setFound(totalFound),
                            token);
                }
                operation.setRequest(request);
                // The operation is registered before the task is queued, so the returned id is
                // already present in the operation map if a caller polls at once.
                sessionContext.getOperations().put(operation.getId(), operation);
                // In OLR mode the search goes to the application session found for the path, not
                // to the context's main session.
                startSearch(sessionContext, operation, olrMode ? (ItemRestoreSession) sessionInfo.getSession() : (ItemRestoreSession) sessionContext.getSession());
            }
            return operation.getId();
        } catch (Throwable t) {
            // Every failure, including runtime errors from building criteria, reaches the caller
            // as an ItemRecoveryServiceException.
            throw new ItemRecoveryServiceException(t);
        }
    }

    /**
     * Runs the search on the task executor and then updates the operation. OLR mode is decided
     * again here from the session's runtime type, not from the flag computed in run.
     */
    private void startSearch(T sessionContext, ItemRecoveryOperation operation, ItemRestoreSession session) {
        boolean olrMode = session instanceof OlrSession;
        boolean nasMode = session instanceof NasFlrSessionImpl;
        boolean fileLevelMode = session instanceof FileLevelFlrSessionImpl;
        taskExecutorService.queue(Lang.get("services.flr.search.task"), BasicAccountInfo.create(), factory -> {
            try {
                // Only the state change is made under the lock; the search itself runs without it,
                // so other calls on this context are not blocked while it runs.
                synchronized (sessionContext.getLOCK()) {
                    operation.setStarted();
                }
                // 1 search
                Result result;
                Object[] os;// objects construct search result if service returned null
                // The type checks run in order: OLR, NAS, file-level, and then a plain FlrSession
                // cast for any other type. A session that matches none of these fails that cast,
                // and the catch below records it as a failed operation.
                if (olrMode) {
                    result = ((OlrSession) session).search((OlrSearchRequest) operation.getRequest());
                    os = result == null ? null : ((OlrSearchResult) result).getObjects();
                } else if (nasMode) {
                    result = ((NasFlrSessionImpl) session).search((FlrSearchRequest) operation.getRequest());
                    os = result == null ? null : ((FlrSearchResult) result).getObjects();
                } else if (fileLevelMode) {
                    result = ((FileLevelFlrSessionImpl) session).search((FlrSearchRequest) operation.getRequest());
                    os = result == null ? null : ((FlrSearchResult) result).getObjects();
                } else {
                    result = ((FlrSession) session).search((FlrSearchRequest) operation.getRequest());
                    os = result == null ? null : ((FlrSearchResult) result).getObjects();
                }
                // 2 demand returned result
                assertHasResult(result);
                // 3 replace missing objects with an empty result, or cut the result down to the limit
                if (os == null) {
                    // If the session returned no object array, a result with an empty array and a
                    // false flag is used instead, so callers always get a result object.
                    os = olrMode ? new Folder[0] : new FlrFile[0];
                    result = olrMode ? new OlrSearchResult(false, (ApplicationItem[]) os) :
                            new FlrSearchResult(false, (FlrFsObject[]) os);
                } else {
                    // Example: with a limit of 100 and 250 objects returned, the result is rebuilt
                    // from the first 100 with a true flag; at or under the limit, the original
                    // result is kept.
                    int limit = ((SearchRequest) operation.getRequest()).getLimit();
                    if (os.length > limit) {
                        result = olrMode ? new OlrSearchResult(true, (ApplicationItem[]) Arrays.copyOfRange(os, 0, limit)) :
                                new FlrSearchResult(true, (FlrFsObject[]) Arrays.copyOfRange(os, 0, limit));
                    }
                }
                // 4 update operation state
                synchronized (sessionContext.getLOCK()) {
                    // The found count is the length before truncation, so in the example above it
                    // is 250 even though the result holds 100 objects.
                    operation.setResult(result).setSucceeded().setFound(os.length);
                }
                alerter.l7info("services.flr.search.done", new Object[]{sessionContext.getUuid(), os.length});
            } catch (Throwable t) {
                // On failure, the error is logged, the operation is marked failed under the lock
                // and its reason is set to the error's description, and then a warning with that
                // reason is logged.
                alerter.error(t);
                synchronized (sessionContext.getLOCK()) {
                    operation.setFailed().setReason(Utils.getDescription(t));
                }
                alerter.l7warn("services.flr.exception", new Object[]{sessionContext.getUuid(), operation.getReason()});
            }
        });
    }

    /**
     * Turns UI filter criteria, grouped by object-type key, into a map from the target class name
     * to OLR search criteria. Every criterion becomes a LIKE match on the attribute that the
     * resolver maps for this application type.
     */
    private Map<String, SearchCriteria> convertOlrCriteria(
            Map<String, List<DataFilterCriterion>> criteriaToTypeMap, FlrConstants.APP_TYPE appType) throws ItemRecoveryServiceException {
        Map<String, SearchCriteria> targetCriteriaMap = new HashMap<>(criteriaToTypeMap.size());
        for (String objectType : criteriaToTypeMap.keySet()) {
            List<DataFilterCriterion> sourceCriteria = criteriaToTypeMap.get(objectType);
            // Each key must parse as a float object-type code; a non-numeric key throws
            // NumberFormatException, and a code the resolver does not know is rejected with the
            // message below.
            Class targetObjectClass = itemRecoveryResolverService.convertTypeToClass(Float.valueOf(objectType));
            if (targetObjectClass == null) {
                throw new ItemRecoveryServiceException(Lang.get("services.flr.error.olr.filter.object.supported",objectType));
            }
            // Only the first criterion in each type's list is read; any later entries are ignored.
            DataFilterCriterion rootDataFilter = sourceCriteria.get(0);
            SearchCriteria.MODE mode = SearchCriteria.MODE.CONJUNCTION;
            SearchCriterion[] criteria;
            // A criterion without children is a plain search: one LIKE criterion built from its
            // name and value, combined in CONJUNCTION mode.
            if (rootDataFilter.getCriteria() == null) {
                /*not structured search: a single criterion*/
                OlrSearchAttribute attribute = itemRecoveryResolverService.convertSearchAttribute(appType, rootDataFilter.getName());
                criteria = new SearchCriterion[]{
                        new BasicCriterion(SearchCriterion.MODE.LIKE,
                                false,
                                attribute.toString(),
                                rootDataFilter.getValue())
                };
            } else {
                // A structured root must be AND or OR, which map to CONJUNCTION and DISJUNCTION;
                // any other type is rejected.
                switch (rootDataFilter.getType()) {
                    case AND:
                        mode = SearchCriteria.MODE.CONJUNCTION;
                        break;
                    case OR:
                        mode = SearchCriteria.MODE.DISJUNCTION;
                        break;
                    default:
                        throw new ItemRecoveryServiceException(Lang.get("services.flr.error.olr.filter.not.supported",rootDataFilter.getType()));
                }
                criteria = new SearchCriterion[rootDataFilter.getCriteria().size()];
                List<DataFilterCriterion> rootCriteria = rootDataFilter.getCriteria();
                // Only one level is read: each child becomes a LIKE criterion from its name and
                // value, and any sub-criteria a child has are not consulted. Example: an OR root
                // with two children gives two criteria in DISJUNCTION mode.
                for (int i = 0; i < rootCriteria.size(); i++) {
                    DataFilterCriterion dfc = rootCriteria.get(i);
                    OlrSearchAttribute attribute = itemRecoveryResolverService.convertSearchAttribute(appType, dfc.getName());
                    criteria[i] = new BasicCriterion(SearchCriterion.MODE.LIKE, false, attribute.toString(), dfc.getValue());
                }
            }
            // A later key that resolves to the same class overwrites the earlier entry for that
            // class.
            targetCriteriaMap.put(targetObjectClass.getName(), new SearchCriteria(criteria, mode));
        }
        return targetCriteriaMap;
    }
}
