/*
 * Reads back the outcome of an earlier list or search operation of a Microsoft 365 session by its
 * id. The operation is looked up and checked under the context LOCK, and only a succeeded
 * operation yields a result. That result is returned unchanged when it is already a list result
 * and converted when it is a search result. Any other result type fails with
 * ItemRecoveryServiceException.
 */
package com.company.product.services.rts.office365.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.call.SearchRequest;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.features.olr.call.OlrSearchResult;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.office365.core.session.Office365SessionContext;

import java.util.Objects;

import org.springframework.stereotype.Component;

/**
 * Collects the result of a Microsoft 365 list or search operation.
 */
@Component
public class Office365CollectListResultOperation extends AbstractItemRecoveryOperation<Office365SessionContext, OlrSession> {

    /**
     * The result of a list or search operation of the session, once it has succeeded. A search
     * result is returned as a list result marked as a search, under the path searched.
     */
    public FlrSessionListResult run(String sessionUuid, String operationId) throws ItemRecoveryServiceException {
        Office365SessionContext sessionContext = retrieveContext(sessionUuid);
        ItemRecoveryOperation operation;
        Result result;
        synchronized (sessionContext.getLOCK()) {
            // The lookup and the success check share one lock hold, so the operation's state
            // cannot change between them.
            operation = sessionContext.getOperations().get(operationId);
            if (Objects.isNull(operation)) {
                throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.operation", operationId));
            }
            // A failed operation reports its own reason; one still running, or failed without a
            // reason, gets the generic not-completed message.
            if (!operation.isSucceeded()) {
                throw new ItemRecoveryServiceException(Objects.nonNull(operation.getReason()) ? operation.getReason()
                        : Lang.get("services.flr.error.operation.not.completed", operationId));
            }
            result = operation.getResult();
        }
        assertHasResult(result);
        // A result that is already an FlrSessionListResult needs no conversion.
        if (result instanceof FlrSessionListResult) {
            return (FlrSessionListResult) result;
        }
        if (result instanceof OlrSearchResult) {
            ApplicationItem[] objects = ((OlrSearchResult) result).getObjects();
            // A search with no objects gives an empty array rather than null, which keeps
            // items.length valid.
            RestorableItem[] items = objects == null ? new ApplicationItem[0] : objects;
            // The path comes from the SearchRequest recorded on the operation; any other request
            // type falls back to the root "/".
            String path = operation.getRequest() instanceof SearchRequest ? ((SearchRequest) operation.getRequest()).getPath() : "/";
            // The total is the number of objects found, e.g. 7 matches give a total of 7.
            return new FlrSessionListResult(items, path, sessionContext.isOlrSupport(), true,
                    FlrConstants.LIST_RESULT.OK, null, null, items.length)
                    .setSearch(true);
        }
        throw new ItemRecoveryServiceException(Lang.get("services.olr.wrong.operation.result.type"));
    }
}
