/*
 * Starts a background job that collects extended information for one Microsoft 365 item and
 * records it on an ItemRecoveryOperation kept in the session context. Setup runs under the context
 * LOCK: the path is resolved to its application session and made relative to it, and the operation
 * is registered so it can be polled by id. The queued task marks the operation started and calls
 * collectExtendedInfo. It stores the result as succeeded with one item found, or reports the
 * failure on the operation.
 */
package com.company.product.services.rts.office365.core.operations;

import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoRequest;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoResult;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.office365.core.session.Office365SessionContext;
import com.company.product.utils.Utils;

import org.springframework.stereotype.Component;

/**
 * Collects the details (body, attachments, properties) of one Microsoft 365 item.
 */
@Component
public class Office365CollectExtendedInfoOperation extends AbstractItemRecoveryOperation<Office365SessionContext, OlrSession> {

    /**
     * Starts collecting the details of the item at the path and returns the operation id at
     * once; the operation's result then holds them.
     */
    public String run(String sessionUuid, String path) throws ItemRecoveryServiceException {
        try {
            Office365SessionContext sessionContext = retrieveContext(sessionUuid);
            ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
            OlrSession session;
            OlrCollectExtendedInfoRequest request;
            // Reading the context and registering the operation share one lock hold, so no other
            // thread can see the operation before its request is set.
            synchronized (sessionContext.getLOCK()) {
                assertActive(sessionContext);
                OlrSessionInfo sessionInfo = sessionContext.getOlrSessionInfo(path);
                // Falls back to the context's own session when the path lies in no application
                // session or that one holds no session object.
                session = sessionInfo != null && sessionInfo.getSession() != null ? sessionInfo.getSession() : retrieveSession(sessionContext);
                // Strips the application session's path prefix, e.g. session path /mbx/a and path
                // /mbx/a/Inbox/1 give /Inbox/1; with no session, a null path or the root "/", the
                // full path is kept.
                String relativePath = sessionInfo != null && sessionInfo.getPath() != null && !"/".equals(sessionInfo.getPath())
                        ? path.substring(sessionInfo.getPath().length()) : path;
                request = new OlrCollectExtendedInfoRequest(relativePath);
                operation.setRequest(request);
                // Registered before the task is queued, so the id returned below can be found by
                // later polls even if the task has not started yet.
                sessionContext.getOperations().put(operation.getId(), operation);
            }
            alerter.l7info("services.flr.before.extended.info", sessionContext.getUuid(), path);
            taskExecutorService.queue(Lang.get("services.flr.extended.info.task"), BasicAccountInfo.create(), factory -> {
                try {
                    synchronized (sessionContext.getLOCK()) {
                        // Every change to the operation's state takes the lock again, because
                        // other threads read the operation under the same lock.
                        operation.setStarted();
                    }
                    OlrCollectExtendedInfoResult result = session.collectExtendedInfo(request);
                    assertHasResult(result);
                    synchronized (sessionContext.getLOCK()) {
                        // Found is always 1, since the details of a single item are collected.
                        operation.setResult(result).setSucceeded().setFound(1);
                    }
                } catch (Throwable t) {
                    // Catching Throwable turns any failure in the task, errors included, into a
                    // failed operation carrying the throwable's description.
                    alerter.error(t);
                    reportOperationFailure(operation, sessionContext, Utils.getDescription(t));
                }
            });
            return operation.getId();
        } catch (Throwable t) {
            // Setup failures, such as an unknown session or an inactive context, are rethrown
            // wrapped, so callers only ever see ItemRecoveryServiceException; failures in the task
            // never reach here.
            throw new ItemRecoveryServiceException(t);
        }
    }
}
