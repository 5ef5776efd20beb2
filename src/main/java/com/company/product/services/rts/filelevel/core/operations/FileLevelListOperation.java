/*
 * Lists the contents of file-level recovery sessions for the generic AbstractListOperation. The
 * root level is answered from data already held: the folders saved in the result of the session's
 * earlier open operation. Any other path is sent to the live session as a ListRequest, and its
 * files are taken from the reply. Both paths sort the items, wrap them in an OK
 * FlrSessionListResult whose count is the number of items, and hand it to completeListOperation.
 * The database listing and opening hooks do nothing for this session type.
 */
package com.company.product.services.rts.filelevel.core.operations;

import com.company.product.api.plugin.features.filelevel.call.FileLevelOpenResult;
import com.company.product.api.plugin.features.filelevel.model.FileLevelFlrSession;
import com.company.product.api.plugin.features.flr.call.FlrListResult;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.AbstractListOperation;
import com.company.product.services.rts.filelevel.core.session.FileLevelSessionContext;

import java.util.Arrays;
import java.util.Objects;

import org.springframework.stereotype.Component;

@Component
public class FileLevelListOperation extends AbstractListOperation<FileLevelSessionContext, FileLevelFlrSession, FlrListResult> {

    private static final String EXCEPTION_SESSION_INACTIVE = "Session is inactive";
    private int CACHE_MAX_RESULT_ITEMS = 1000;

    /**
     * Every item under the path comes back in one list; start, limit and listFilter are not
     * applied.
     */
    @Override
    protected void listItems(String path, FileLevelSessionContext sessionContext, ItemRecoveryOperation operation,
            Integer start, Integer limit, FlrConstants.LIST_FILTER listFilter) throws ItemRecoveryServiceException, GenericException {
        listFileLevelFilesystem(path, sessionContext, operation);
    }

    @Override
    protected void listRootFilesystem(String path, FileLevelSessionContext sessionContext, ItemRecoveryOperation operation) {
        // Holding the session's lock while reading the stored open result and completing the
        // operation keeps these steps from interleaving with other code that synchronizes on the
        // same lock.
        synchronized (sessionContext.getLOCK()) {
            FileLevelOpenResult result = (FileLevelOpenResult) findOpenOperationResult(sessionContext, FlrOpenRequest.class);
            // A missing open result, or one without folders, gives FlrConstants.EMPTY_LIST, so the
            // root lists as empty instead of failing.
            Object[] os = result != null && result.getFolders() != null ? result.getFolders() : FlrConstants.EMPTY_LIST;
            sortFilesystemResult((RestorableItem[]) os);
            FlrSessionListResult listResult = new FlrSessionListResult((RestorableItem[]) os, path, sessionContext.isOlrSupport(), false, FlrConstants.LIST_RESULT.OK, null, null, os.length);
            completeListOperation(sessionContext, operation, path, listResult);
        }
    }

    @Override
    protected void listRootApplicationDatabase(String path, FileLevelSessionContext sessionContext, ItemRecoveryOperation operation) {
        // Nothing to do for file-level sessions
    }

    @Override
    protected void openApplicationDatabase(String path, FileLevelSessionContext sessionContext, ItemRecoveryOperation operation) throws GenericException {
        // Nothing to do for file-level sessions
    }

    @Override
    protected RestorableItem[] getRestorableItems(FlrListResult result) {
        return result.getFiles();
    }

    protected void listFileLevelFilesystem(String path, FileLevelSessionContext sessionContext, ItemRecoveryOperation operation)
            throws ItemRecoveryServiceException, GenericException {
        String[] pathComponents = path.split("/");
        if (pathComponents.length > 0 && "".equals(pathComponents[0])) {
            pathComponents = Arrays.copyOfRange(pathComponents, 1, pathComponents.length);
        }

        ListRequest request = new ListRequest(path, null, null, null, null);

        // Start of critical section
        synchronized (sessionContext.getLOCK()) {
            // Only marking the operation as started is done under the lock. The list call on the
            // session below runs outside it, so threads waiting on the same lock are not blocked
            // while the session answers.
            operation.setRequest(request).setStarted();
        }
        FileLevelFlrSession session = retrieveSession(sessionContext);
        FlrListResult result = session.list(request);

        assertHasResult(result);
        Object[] restorableItems = getRestorableItems(result);
        // A reply without files is treated as an empty folder, so the count passed below becomes
        // zero.
        if (Objects.isNull(restorableItems)) {
            restorableItems = FlrConstants.EMPTY_LIST;
        }
        sortFilesystemResult((RestorableItem[]) restorableItems);
        // The total count is simply the array length, for example 3 for three files, because no
        // paging is applied.
        FlrSessionListResult listResult = new FlrSessionListResult((RestorableItem[]) restorableItems, path, sessionContext.isOlrSupport(), false,
                FlrConstants.LIST_RESULT.OK, null, null, restorableItems.length);

        completeListOperation(sessionContext, operation, path, listResult);
    }

}
