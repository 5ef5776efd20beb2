/*
 * Answers list requests of a file-level recovery session by choosing between the file systems of
 * the mounted backup and an application database opened inside it. The path decides: when the
 * session supports application databases and the path lies in an opened one, the database is
 * listed with paging and a filter; otherwise the base class's file system listing runs. The root
 * listings come from the result of the session's open request, read under the context lock. Every
 * finished listing is handed to completeListOperation together with the operation and the path.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.flr.call.FlrListResult;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.flr.call.FlrOpenResult;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.FlrSessionContext;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.i18n.Lang;

import org.springframework.stereotype.Component;

/**
 * Lists a file-level recovery session on a machine backup: its disks, their partitions and
 * folders, the application databases found on them, and the contents of a database opened in the
 * session.
 */
@Component
public class FlrListOperation extends AbstractListOperation<FlrSessionContext, FlrSession, FlrListResult> {

    /**
     * Routes a list request by path; start and limit reach only the database listing, since the
     * file system listing is called without paging arguments.
     */
    @Override
    protected void listItems(String path, FlrSessionContext sessionContext, ItemRecoveryOperation operation,
                             Integer start, Integer limit, FlrConstants.LIST_FILTER listFilter) throws ItemRecoveryServiceException, GenericException {
        OlrSessionInfo sessionInfo = sessionContext.getOlrSessionInfo(path);
        if (sessionContext.isOlrSupport() && sessionInfo != null) {
            // A missing filter is listed as NORMAL.
            listApplicationDatabase(path, sessionInfo, sessionContext, operation, start, limit,
                    listFilter == null ? FlrConstants.LIST_FILTER.NORMAL : listFilter);
        } else {
            listFilesystem(path, sessionContext, operation);
        }
    }

    /**
     * The disks that the open found, with no paging.
     */
    @Override
    protected void listRootFilesystem(String path, FlrSessionContext sessionContext, ItemRecoveryOperation operation) {
        // Reading the open result and completing the listing both happen while the context's lock
        // is held.
        synchronized (sessionContext.getLOCK()) {
            FlrOpenResult result = (FlrOpenResult) findOpenOperationResult(sessionContext, FlrOpenRequest.class);
            // When there is no open result yet, or the open found no disks, this gives an empty
            // listing rather than a failure. The item count is the array length, so an empty
            // listing reports zero.
            Object[] os = result != null && result.getDisks() != null ? result.getDisks() : FlrConstants.EMPTY_LIST;
            RestorableItem[] items = (RestorableItem[]) os;
            FlrSessionListResult listResult = new FlrSessionListResult(items, path, sessionContext.isOlrSupport(), false,
                    FlrConstants.LIST_RESULT.OK, null, null, items.length);
            completeListOperation(sessionContext, operation, path, listResult);
        }
    }

    /**
     * The application database files that the open found on the disks.
     */
    @Override
    protected void listRootApplicationDatabase(String path, FlrSessionContext sessionContext, ItemRecoveryOperation operation) {
        synchronized (sessionContext.getLOCK()) {
            FlrOpenResult result = (FlrOpenResult) findOpenOperationResult(sessionContext, FlrOpenRequest.class);
            Object[] os = result != null && result.getDatabases() != null ? result.getDatabases() : FlrConstants.EMPTY_LIST;
            RestorableItem[] items = (RestorableItem[]) os;
            // The databases are sorted by sortFilesystemResult before listing, unlike the disks,
            // which keep the order of the open result.
            sortFilesystemResult(items);
            FlrSessionListResult listResult = new FlrSessionListResult(items, path, sessionContext.isOlrSupport(), false,
                    FlrConstants.LIST_RESULT.OK, null, null, items.length);
            completeListOperation(sessionContext, operation, path, listResult);
        }
    }

    /**
     * The root of an application database opened in the session; the operation fails when no
     * database was opened at the path.
     */
    @Override
    protected void openApplicationDatabase(String path, FlrSessionContext sessionContext, ItemRecoveryOperation operation) throws GenericException {
        // A database already opened at the path has its stored result returned as the listing;
        // nothing is opened here.
        FlrSessionListResult opened = findOlrOpenOperationResult(sessionContext, path);
        if (opened != null) {
            completeListOperation(sessionContext, operation, path, opened);
        } else {
            // Only the failure is set under the lock; the success branch completes without taking
            // it here.
            synchronized (sessionContext.getLOCK()) {
                operation.setFailed(Lang.get("services.flr.error.application.database.not.opened", path));
            }
        }
    }

    @Override
    protected RestorableItem[] getRestorableItems(FlrListResult result) {
        // The files of a plugin list result are what the base class takes as the restorable items
        // of that listing.
        return result.getFiles();
    }
}
