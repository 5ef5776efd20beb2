/*
 * Answers list requests for a Microsoft 365 backup. The root, whether reached as a filesystem or
 * as an application database, is built from the items stored in the result of the session's open
 * operation. Deeper paths go to listApplicationDatabase along with the paging arguments and the
 * application session the path lies in. Opening an application database does nothing, and a list
 * result's items are used as its restorable items.
 */
package com.company.product.services.rts.office365.core.operations;

import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.features.olr.call.OlrListResult;
import com.company.product.api.plugin.features.olr.call.OlrOpenRequest;
import com.company.product.api.plugin.features.olr.call.OlrOpenResult;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.flr.core.operations.AbstractListOperation;
import com.company.product.services.rts.office365.core.session.Office365SessionContext;

import org.springframework.stereotype.Component;

/**
 * Lists Microsoft 365 items page by page.
 */
@Component
public class Office365ListOperation extends AbstractListOperation<Office365SessionContext, OlrSession, OlrListResult> {

    @Override
    protected void listItems(String path, Office365SessionContext sessionContext, ItemRecoveryOperation operation,
            Integer start, Integer limit, FlrConstants.LIST_FILTER listFilter) throws ItemRecoveryServiceException, GenericException {
        // A null filter becomes NORMAL, while start and limit are passed on unchanged.
        listApplicationDatabase(path, getSessionInfo(sessionContext, path), sessionContext, operation, start, limit,
                listFilter == null ? FlrConstants.LIST_FILTER.NORMAL : listFilter);
    }

    /**
     * The root holds the items the session found when it opened: mailboxes, drives, sites,
     * groups or teams.
     */
    @Override
    protected void listRootFilesystem(String path, Office365SessionContext sessionContext, ItemRecoveryOperation operation) {
        // Reading the stored open result and completing the operation happen in one lock hold on
        // the context's shared state.
        synchronized (sessionContext.getLOCK()) {
            OlrOpenResult result = (OlrOpenResult) findOpenOperationResult(sessionContext, OlrOpenRequest.class);
            // No open result, or one without items, gives an empty root instead of an error;
            // unlike the NAS root, these items are not sorted.
            RestorableItem[] items = result != null && result.getItems() != null ? result.getItems() : new ApplicationItem[0];
            // The total equals the item count, e.g. 3 mailboxes at the root give a total of 3.
            FlrSessionListResult listResult = new FlrSessionListResult(items, path, sessionContext.isOlrSupport(), true,
                    FlrConstants.LIST_RESULT.OK, null, null, items.length);
            completeListOperation(sessionContext, operation, path, listResult);
        }
    }

    @Override
    protected void listRootApplicationDatabase(String path, Office365SessionContext sessionContext, ItemRecoveryOperation operation) {
        // Both root entry points give the same listing, so this one delegates to the filesystem
        // root.
        listRootFilesystem(path, sessionContext, operation);
    }

    @Override
    protected void openApplicationDatabase(String path, Office365SessionContext sessionContext, ItemRecoveryOperation operation) throws GenericException {
        // the session is open on the whole backup; its items need no opening of their own
    }

    @Override
    protected RestorableItem[] getRestorableItems(OlrListResult result) {
        return result.getItems();
    }

    private OlrSessionInfo getSessionInfo(Office365SessionContext sessionContext, String path) {
        OlrSessionInfo sessionInfo = sessionContext.getOlrSessionInfo(path);
        // When the path lies in no application session, a new OlrSessionInfo with an empty path,
        // the context's application type and the context's session is used; it is only returned,
        // not kept in the context.
        return sessionInfo != null ? sessionInfo
                : new OlrSessionInfo(sessionContext.getApplicationType(), "", sessionContext.getSession());
    }
}
