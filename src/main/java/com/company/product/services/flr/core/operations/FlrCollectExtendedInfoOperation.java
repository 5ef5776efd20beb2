/*
 * Queues a task that fetches the details of one item from an application database opened inside a
 * file-level session. The database lookup, the relative-path computation and the operation's
 * registration all happen under the session lock. The plugin call itself runs in the queued task,
 * outside the lock. The caller gets the operation id at once and later reads the result through
 * that id.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoRequest;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoResult;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.FlrSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.Utils;

import org.springframework.stereotype.Component;

/**
 * Collects the details of one item of an application database opened in a file-level recovery
 * session. It returns the operation id at once; the operation's result then holds the details.
 */
@Component
public class FlrCollectExtendedInfoOperation extends AbstractItemRecoveryOperation<FlrSessionContext, FlrSession> {

    public String run(String sessionUuid, String path) throws ItemRecoveryServiceException {
        try {
            FlrSessionContext sessionContext = retrieveContext(sessionUuid);
            // Not persistent, so it does not stay in the session after its result is read.
            ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
            OlrSession session;
            OlrCollectExtendedInfoRequest request;
            synchronized (sessionContext.getLOCK()) {
                assertActive(sessionContext);
                OlrSessionInfo sessionInfo = sessionContext.getOlrSessionInfo(path);
                // The path must lie inside a database opened earlier; otherwise the call fails
                // before any operation is registered.
                if (sessionInfo == null || sessionInfo.getSession() == null) {
                    throw new ItemRecoveryServiceException(Lang.get("services.flr.error.application.database.not.opened", path));
                }
                session = sessionInfo.getSession();
                // Strips the database's own path. Example: a database at "/vol/db.edb" and the
                // path "/vol/db.edb/Inbox/1" give "/Inbox/1". A database path of null or "/"
                // passes the path through whole.
                String relativePath = sessionInfo.getPath() != null && !"/".equals(sessionInfo.getPath())
                        ? path.substring(sessionInfo.getPath().length()) : path;
                request = new OlrCollectExtendedInfoRequest(relativePath);
                operation.setRequest(request);
                // Registered before the task is queued, so a status query made right after this
                // method returns finds the operation.
                sessionContext.getOperations().put(operation.getId(), operation);
            }
            alerter.l7info("services.flr.before.extended.info", sessionContext.getUuid(), path);
            // The task may run after this method returns, so the operation can still be in NEW
            // when the caller first asks about it.
            taskExecutorService.queue(Lang.get("services.flr.extended.info.task"), BasicAccountInfo.create(), factory -> {
                try {
                    // Marks the operation started under the lock, then releases the lock before
                    // the plugin call so that a slow call does not block other users of the
                    // session.
                    synchronized (sessionContext.getLOCK()) {
                        operation.setStarted();
                    }
                    OlrCollectExtendedInfoResult result = session.collectExtendedInfo(request);
                    assertHasResult(result);
                    synchronized (sessionContext.getLOCK()) {
                        // A single item's details count as one found item.
                        operation.setResult(result).setSucceeded().setFound(1);
                    }
                } catch (Throwable t) {
                    // Any error, including a missing result, marks the operation failed with the
                    // error's description instead of escaping the task.
                    alerter.error(t);
                    reportOperationFailure(operation, sessionContext, Utils.getDescription(t));
                }
            });
            return operation.getId();
        } catch (Throwable t) {
            // Every failure, including the not-opened error above, comes out wrapped in a new
            // ItemRecoveryServiceException.
            throw new ItemRecoveryServiceException(t);
        }
    }
}
