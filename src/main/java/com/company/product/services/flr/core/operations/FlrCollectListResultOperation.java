/*
 * Turns the stored result of a finished operation into a list result. It reads the operation and
 * its result under the session lock. A list result passes through unchanged. Search hits from an
 * application database are wrapped as one unwindowed search listing. Any other result type, or an
 * operation that has not succeeded, is an error.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.call.SearchRequest;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.olr.call.OlrSearchResult;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.FlrSessionContext;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.i18n.Lang;

import java.util.Objects;

import org.springframework.stereotype.Component;

/**
 * The listing or search hits that a finished operation of a file-level recovery session produced.
 */
@Component
public class FlrCollectListResultOperation extends AbstractItemRecoveryOperation<FlrSessionContext, FlrSession> {

    public FlrSessionListResult run(String sessionUuid, String operationId) throws ItemRecoveryServiceException {
        // the file-level and NAS recovery services collect their results here too, with their own contexts
        AbstractSessionContext<?, ?> sessionContext = retrieveContext(sessionUuid);
        ItemRecoveryOperation operation;
        Result result;
        synchronized (sessionContext.getLOCK()) {
            // A missing id throws; this includes non-persistent operations already removed from
            // the session.
            operation = sessionContext.getOperations().get(operationId);
            if (Objects.isNull(operation)) {
                throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.operation", operationId));
            }
            // Running, new and failed operations all fail here; a failed one reports its own
            // reason, and the others report a generic not-completed message.
            if (!operation.isSucceeded()) {
                throw new ItemRecoveryServiceException(Objects.nonNull(operation.getReason()) ? operation.getReason()
                        : Lang.get("services.flr.error.operation.not.completed", operationId));
            }
            // Only the reference is taken under the lock; the conversion below runs outside it.
            result = operation.getResult();
        }
        assertHasResult(result);
        if (result instanceof FlrSessionListResult) {
            return (FlrSessionListResult) result;
        }
        if (result instanceof OlrSearchResult) {
            ApplicationItem[] objects = ((OlrSearchResult) result).getObjects();
            // A null hit array becomes an empty one; it fits the RestorableItem[] type through
            // array covariance.
            RestorableItem[] items = objects == null ? new ApplicationItem[0] : objects;
            // The search path comes from the request when it is a SearchRequest; otherwise the
            // root "/" is used.
            String path = operation.getRequest() instanceof SearchRequest ? ((SearchRequest) operation.getRequest()).getPath() : "/";
            // All hits form one window: start and count are null and the total equals the hit
            // count, so isHasMore is false.
            return new FlrSessionListResult(items, path, sessionContext.isOlrSupport(), true,
                    FlrConstants.LIST_RESULT.OK, null, null, items.length)
                    .setSearch(true);
        }
        // Reached for any other result type, such as extended-info results.
        throw new ItemRecoveryServiceException(Lang.get("services.olr.wrong.operation.result.type"));
    }
}
