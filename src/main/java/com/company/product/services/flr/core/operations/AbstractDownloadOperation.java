/*
 * Runs one item-recovery download for an existing session context and tracks it as an operation
 * with start and completion events. `run` validates the requested paths and registers the
 * operation. It then asks the subclass hook `getDownloadPaths` for source paths and builds the
 * request with `newDownloadRequest`, all under the context's lock. The transfer itself runs
 * through `doDownload` outside that lock, and the outcome is mapped to succeeded, failed or
 * stopped. Contexts without OLR support close their session once the transfer ends or request
 * setup fails, and any still-pending close is handed to `closeIfPending`.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.itemrestore.call.util.DownloadProgressListener;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.FlrUtils;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.call.ItemDownloadRequest;
import com.company.product.services.flr.core.events.RecoveryDownloadCompletedEvent;
import com.company.product.services.flr.core.events.RecoveryDownloadStartedEvent;
import com.company.product.services.flr.core.events.dto.DownloadRequestDto;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.flr.core.integration.RecoveryIntegration;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.web.WebUtils;
import com.nakivo.nbr.controller.execution.StoppedActionException;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.joda.time.Seconds;

/**
 * Base class for item recovery download operations.
 */
public abstract class AbstractDownloadOperation<
    T extends AbstractSessionContext<T, S>,
    S extends Session<?, ?, ?, ?, ?, ?, DownloadReq>,
    DownloadReq extends DownloadRequest
    >
    extends AbstractItemRecoveryOperation<T, S>
    implements CloseableItemRecoveryOperation<T, S>, DownloadableOperation<T, S> {

    // Extension points -------------------------------------------------------

    /**
     * Returns the paths from which the given OLR session
     * should pull the files that have been selected by the user.
     */
    protected abstract String[] getDownloadPaths(
        T sessionContext, OlrSessionInfo olrSession, List<String> originPaths) throws ItemRecoveryServiceException;

    // ------------------------------------------------------------------------
    /**
     * Runs download with the given details.
     *
     * @throws ItemRecoveryServiceException if the procedure failed
     * due to passed parameters or error on the server side.
     */
    public void run(ItemDownloadRequest request) throws ItemRecoveryServiceException{
        // The context is resolved before validation, so an unknown UUID fails here even when the
        // path list is empty.
        final T sessionContext = retrieveContext(request.getUuid());
        final List<String> paths = request.getPaths();

        // 1. Validations.
        if((paths == null) || (paths.size() == 0))
            throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.paths"));

        // Captured once up front so that every `closeSession` and `closeIfPending` call below uses
        // the same account.
        final BasicAccountInfo accountInfo = BasicAccountInfo.create();

        alerter.l7info("services.flr.before.download", sessionContext.getUuid(), request.toString());

        // Start time used only for the duration logged after a successful download.
        final DateTime before = DatetimeUtils.getCurrentDatetime();

        final S session = null;
        OlrSession olrSession = null;
        final ItemRecoveryOperation operation;
        // pre-download stage
        final OlrSessionInfo olrSessionInfo;
        final DownloadRequest downloadRequest;
        // pendings
        boolean pending_CloseSession = true;

        // 2. Configuration of download request.
        synchronized(sessionContext.getLOCK()) {
            // Checked under the lock so the context cannot change state between this check and
            // registering the operation.
            assertActive(sessionContext);

            // The operation is stored in the context's map and marked as its last download, so
            // other holders of the lock can look up its state by id.
            operation = new ItemRecoveryOperation(false);
            sessionContext.setLastDownloadOperationId(operation.getId());
            sessionContext.getOperations().put(operation.getId(), operation);

            // Sent before the mixed-session check, so even a download rejected just below produces
            // a start event.
            notifyOnStart(operation.getId(), sessionContext, request);

            if(sessionContext.isOlrSupport() && (!sessionContext.doPathsBelongToSingleSession(paths))){
                // Items are related to different OLR sessions; these cannot be downloaded together.
                IOUtils.closeQuietly(request.getStream());
                // This early return happens before the try block, so neither `closeIfPending` nor
                // a completion event from this method runs for this case.
                reportOperationFailure(operation, sessionContext, Lang.get("services.olr.diff.db"));

                return;
            } // EO if

            // Taking the OLR session from the first path is enough because the check above ensured
            // all paths share one session whenever OLR is supported.
            olrSessionInfo = sessionContext.getOlrSessionIgnoreRootPath(paths.get(0));

            // 3. Configure the download request and request to start the
            // download task.
            boolean outputPacked = request.isPack() || (paths.size() > 1);
            // Zip output is chosen when packing is requested or more than one path is given. For
            // example, two paths with pack off still give FILE_ZIP and a zip comment, while one
            // path with pack off gives FILE_RAW and a null comment.
            DownloadRequest.OUTPUT_TYPE outputType = outputPacked
                ? DownloadRequest.OUTPUT_TYPE.FILE_ZIP
                : DownloadRequest.OUTPUT_TYPE.FILE_RAW;

            final String zipComment = outputPacked
                ? createZipComment(request.getClientTimeZone(), sessionContext.getTargetType(), sessionContext.getTargetId(), sessionContext.getSpId())
                : null;

            // Callback to trigger operation start when download started.
            final DownloadProgressListener downloadProgressListener = () -> {
                // The listener may be invoked from the download itself, which runs outside the
                // lock, so it takes the lock again before changing the shared operation.
                synchronized (sessionContext.getLOCK()) {
                    operation.setStarted();
                }
            };

            try {
                final String[] downloadPaths = getDownloadPaths(sessionContext, olrSessionInfo, paths);
                // A fresh id per request ties this log line to the request built below.
                final String requestId = UUID.randomUUID().toString();
                alerter.l7info("services.flr.before.download2", sessionContext.getUuid(), requestId, Arrays.toString(downloadPaths));

                downloadRequest = newDownloadRequest(
                    sessionContext, request.getStream(), downloadPaths, olrSessionInfo, downloadProgressListener,
                    outputType, zipComment, DtoHelperService.convertTo(OlrDownloadRequest.ENCODING.class, request.getEncoding()), request.getOptions(),
                    requestId
                );
            } catch (ItemRecoveryServiceException | RuntimeException e) {
                // Setup failures skip the main try block below, so the failure status, completion
                // event and session close are all handled here before the exception is rethrown
                // unchanged.
                operation.setFailed().setReason(FlrUtils.getReasonTextByErrorCode(e));
                notifyOnCompletion(operation.getId(), FlrConstants.OPERATION_STATUS.FAILED, sessionContext, operation.getReason());
                if(!sessionContext.isOlrSupport()) {
                    try {
                        // A failure while closing is only logged so that it does not replace the
                        // original setup exception.
                        closeSession(sessionContext, accountInfo, false, true);
                    } catch (Throwable ignore) {
                        alerter.error(ignore);
                    }
                }
                throw e;
            }

            // The request is attached while still holding the lock, so readers of the operation
            // never see it started without its request.
            operation.setRequest(downloadRequest);
        }

        // The transfer runs outside the lock so that a long download does not block other users of
        // the same context.
        try {
            doDownload(sessionContext, olrSessionInfo, downloadRequest);
            operation.setSucceeded();

            notifyOnCompletion(operation.getId(), FlrConstants.OPERATION_STATUS.COMPLETED, sessionContext, null);


            final DateTime after = DatetimeUtils.getCurrentDatetime();
            // The duration is truncated to whole seconds, so a 90.5 second download logs 90.
            alerter.l7info("services.flr.download.done", sessionContext.getUuid(), Seconds.secondsBetween(before, after).getSeconds());
            if(!sessionContext.isOlrSupport()) {
                closeSession(sessionContext, accountInfo, false, true);
                pending_CloseSession = false;
            }
        } catch(Throwable t) {
            // A client abort counts as success on the operation. It yields a STOPPED event and a
            // normal return rather than an exception.
            final boolean userCancellation = WebUtils.wasAborted(t);

            synchronized(sessionContext.getLOCK()) {
                if(userCancellation) {
                    operation.setSucceeded();
                } else {
                    operation.setFailed().setReason(FlrUtils.getReasonTextByErrorCode(t));
                }
            } // EO synchronized

            // The whole cause chain is searched. A `StoppedActionException` wrapped anywhere
            // inside `t` gives STOPPED status, but the operation is still marked failed and the
            // error is rethrown.
            final boolean stoppedByUser = (ExceptionUtils.indexOfThrowable(t, StoppedActionException.class) != -1);

            // For example, a client abort gives STOPPED and a return, a wrapped stop gives STOPPED
            // and a throw, and any other error gives FAILED and a throw.
            FlrConstants.OPERATION_STATUS status = (userCancellation || stoppedByUser)
                ? FlrConstants.OPERATION_STATUS.STOPPED
                : FlrConstants.OPERATION_STATUS.FAILED;
            notifyOnCompletion(operation.getId(), status, sessionContext, operation.getReason());
            if(!sessionContext.isOlrSupport()) {
                try {
                    closeSession(sessionContext, accountInfo, false, true);
                    // The flag is cleared only if closing succeeded, so a failed close is retried
                    // via `closeIfPending` in the finally block.
                    pending_CloseSession = false;
                } catch (Throwable ignore) {
                    alerter.error(ignore);
                }
            }

            if(userCancellation) {
                alerter.l7info("services.flr.aborted", sessionContext.getUuid());
                return;
            } else {
                alerter.l7warn("services.flr.exception", sessionContext.getUuid(), operation.getReason());
                // Always wrapped, even when `t` is already an `ItemRecoveryServiceException`.
                throw new ItemRecoveryServiceException(t);
            }
        } finally {
            // For OLR contexts the flag is never cleared, so `closeIfPending` runs after every
            // download that reached the try block.
            if(pending_CloseSession) {
                closeIfPending(sessionContext, accountInfo);
            }
        } // EO finally
    } // EO method run

    private void notifyOnStart(final String operationUuid, final T sessionContext, final ItemDownloadRequest request){
        try {
            // A context with no application type is looked up under `APP_TYPE.NONE`, so every
            // context maps to some integration key.
            final RecoveryIntegration integration = integrationLocatorService
                .getIntegrations(RecoveryIntegration.class)
                .get(((sessionContext.getApplicationType() == null) ? FlrConstants.APP_TYPE.NONE : sessionContext.getApplicationType()));

            final String recoveryTypeName = integration.getApplicationTypeEventDisplayName();

            // The target's display name for the event comes from the inventory object built from
            // the context's target type and id.
            final BackupObject targetBackupObject = InventoryUtils.getExisting(
                gr, InventoryTypeService.toVid(sessionContext.getTargetType(), sessionContext.getTargetId())
            );

            alerter.eventInfo(
                EventConstants.SOURCE.FLR,
                new RecoveryDownloadStartedEvent(
                    sessionContext.getUuid(), operationUuid, request.getHostname(),
                    new SessionRequestDto()
                        .setHvType(sessionContext.getHvType())
                        .setTargetType(sessionContext.getTargetType())
                        .setTargetId(sessionContext.getTargetId() )
                        .setSavePointId(sessionContext.getSpId())
                        .setOlrSupport(sessionContext.isOlrSupport() )
                        .setAppScan(sessionContext.getAppScan())
                        .setAppType(sessionContext.getApplicationType() )
                        .setProxyTransporterVid(sessionContext.getProxyTransporterVid()),
                    new DownloadRequestDto()
                        .setPaths(request.getOriginPaths())
                        .setPathObjects(request.getPathObjects())
                        .setPack(request.isPack())
                        .setOptions(request.getOptions())
                        .setEncoding(request.getEncoding()),
                    recoveryTypeName, targetBackupObject.getName()
                )
            ); // EO eventInfo
        } catch (Throwable t){
            // Every error, including a missing integration or target, is only logged so that event
            // publishing never stops the download.
            alerter.error(t);
        }
    }

    private void notifyOnCompletion(final String operationUuid, final FlrConstants.OPERATION_STATUS operationStatus, final T sessionContext, final String reason){
        try {
            final RecoveryIntegration integration = integrationLocatorService
                .getIntegrations(RecoveryIntegration.class)
                .get(((sessionContext.getApplicationType() == null) ? FlrConstants.APP_TYPE.NONE : sessionContext.getApplicationType()));

            final String recoveryTypeName = integration.getApplicationTypeEventDisplayName();

            final BackupObject targetBackupObject = InventoryUtils.getExisting(
                gr, InventoryTypeService.toVid(sessionContext.getTargetType(), sessionContext.getTargetId())
            );

            // Only FAILED maps to ERROR severity, while both COMPLETED and STOPPED are reported as
            // INFO.
            alerter.event(
                operationStatus == FlrConstants.OPERATION_STATUS.FAILED ? PlatformEventConstants.SEVERITY.ERROR : PlatformEventConstants.SEVERITY.INFO,
                EventConstants.SOURCE.FLR,
                new RecoveryDownloadCompletedEvent(operationUuid, operationStatus, reason, recoveryTypeName, targetBackupObject.getName())
            ); // EO event
        } catch (Throwable t){
            // As in `notifyOnStart`, errors are only logged so that a failed event cannot change
            // the outcome of `run`.
            alerter.error(t);
        }
    }
}
