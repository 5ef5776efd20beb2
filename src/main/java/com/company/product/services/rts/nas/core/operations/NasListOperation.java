/*
 * Answers list requests for a NAS share backup. The root comes from the shared folders stored in
 * the result of the session's open operation, and any deeper folder is fetched from the session in
 * one list call. Both paths sort the items in place and wrap them in an FlrSessionListResult with
 * status OK and a total equal to the item count. They then pass it to completeListOperation.
 * Changes to the context's operations happen under the context LOCK, and the application database
 * hooks do nothing.
 */
package com.company.product.services.rts.nas.core.operations;

import com.company.product.api.plugin.features.flr.call.FlrListResult;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.nas.call.NasOpenResult;
import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.AbstractListOperation;
import com.company.product.services.rts.nas.core.session.NasSessionContext;

import java.util.Objects;

import org.springframework.stereotype.Component;

/**
 * Lists the folders of a NAS share backup.
 */
@Component
public class NasListOperation extends AbstractListOperation<NasSessionContext, NasFlrSession, FlrListResult> {

    /**
     * The whole folder is listed in one call; start, limit and filter are not passed on.
     */
    @Override
    protected void listItems(String path, NasSessionContext sessionContext, ItemRecoveryOperation operation,
            Integer start, Integer limit, FlrConstants.LIST_FILTER listFilter) throws ItemRecoveryServiceException, GenericException {
        // Built first so that the very same request object is recorded on the operation and then
        // sent to the session.
        ListRequest request = new ListRequest(path, null, null, null, null);
        // The operation is shared state of the context, so it is marked started under the LOCK,
        // while the slower list call below runs outside it.
        synchronized (sessionContext.getLOCK()) {
            operation.setRequest(request).setStarted();
        }
        NasFlrSession session = retrieveSession(sessionContext);
        FlrListResult result = session.list(request);
        assertHasResult(result);
        Object[] items = getRestorableItems(result);
        // A result with no file array is reported as an empty folder rather than failing, so
        // items.length below is always defined.
        if (Objects.isNull(items)) {
            items = FlrConstants.EMPTY_LIST;
        }
        // Sorted in place, so the result built next carries the sorted order.
        sortFilesystemResult((RestorableItem[]) items);
        // The total is simply the number of items returned, since nothing is paged: a folder of 12
        // entries gives a total of 12.
        FlrSessionListResult listResult = new FlrSessionListResult((RestorableItem[]) items, path, sessionContext.isOlrSupport(), false,
                FlrConstants.LIST_RESULT.OK, null, null, items.length);
        completeListOperation(sessionContext, operation, path, listResult);
    }

    /**
     * The root holds the shared folders the session found when it opened.
     */
    @Override
    protected void listRootFilesystem(String path, NasSessionContext sessionContext, ItemRecoveryOperation operation) {
        // The whole root build holds the LOCK because it reads the stored open operation from the
        // context's shared operations.
        synchronized (sessionContext.getLOCK()) {
            NasOpenResult result = (NasOpenResult) findOpenOperationResult(sessionContext, FlrOpenRequest.class);
            // No open result yet, or one without folders, gives an empty root instead of an error.
            Object[] items = result != null && result.getFolders() != null ? result.getFolders() : FlrConstants.EMPTY_LIST;
            sortFilesystemResult((RestorableItem[]) items);
            FlrSessionListResult listResult = new FlrSessionListResult((RestorableItem[]) items, path, sessionContext.isOlrSupport(), false,
                    FlrConstants.LIST_RESULT.OK, null, null, items.length);
            completeListOperation(sessionContext, operation, path, listResult);
        }
    }

    @Override
    protected void listRootApplicationDatabase(String path, NasSessionContext sessionContext, ItemRecoveryOperation operation) {
        // a NAS share holds no application databases
    }

    @Override
    protected void openApplicationDatabase(String path, NasSessionContext sessionContext, ItemRecoveryOperation operation) throws GenericException {
        // a NAS share holds no application databases
    }

    @Override
    protected RestorableItem[] getRestorableItems(FlrListResult result) {
        // Only the files of the list result are used; listItems turns a null array into an empty
        // list.
        return result.getFiles();
    }
}
