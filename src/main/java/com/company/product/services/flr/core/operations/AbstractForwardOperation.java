/*
 * Forwards recovered items by email. It downloads the selected paths from an active recovery
 * session into a temporary folder, attaches the files to a message and sends it. run either does
 * the work inline or queues it as a task, and in both cases returns the operation id. doForward
 * drives the whole flow and calls downloadToFile once for a packed archive or once per path.
 * Session state checks and operation registration happen under the context's LOCK, started and
 * completed events are raised around the work, and the temporary folder is deleted after a failure
 * and after the send attempt.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.OlrUtils;
import com.company.product.services.flr.core.call.ItemForwardRequest;
import com.company.product.services.flr.core.events.RecoveryForwardCompletedEvent;
import com.company.product.services.flr.core.events.RecoveryForwardStartedEvent;
import com.company.product.services.flr.core.events.dto.ForwardRequestDto;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.flr.core.integration.RecoveryIntegration;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.email.EmailServiceException;
import com.company.product.services.notification.message.email.call.SendEmailRequest;
import com.company.product.services.notification.message.email.dto.MessageAttachmentInfo;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.nakivo.nbr.controller.execution.StoppedActionException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Adds the forward-by-email flow to the shared item recovery base; DownloadReq ties the session
 * type to the download request type it accepts.
 */
public abstract class AbstractForwardOperation<T extends AbstractSessionContext<T, S>, S extends Session<?, ?, ?, ?, ?, ?, DownloadReq>, DownloadReq extends DownloadRequest> extends AbstractItemRecoveryOperation<T, S>
        implements CloseableItemRecoveryOperation<T, S>, DownloadableOperation<T, S> {

    /**
     * Resolves the "flr-data" folder under which each forward creates its own temporary directory.
     */
    @Autowired
    private StorageFolderService storageFolderService;

    /**
     * Sends the final message carrying the downloaded files as attachments.
     */
    @Autowired
    private EmailService emailService;

    /**
     * Returns the id of a new operation; in async mode the id comes back before any download
     * starts, and the outcome is reported only through request.success or request.failure. Errors
     * raised while queuing or during synchronous work are wrapped in ItemRecoveryServiceException.
     */
    public String run(final ItemForwardRequest request) throws ItemRecoveryServiceException {
        try {
            // Created before the branch so the same id can be returned to the caller in both sync
            // and async modes.
            final ItemRecoveryOperation operation = new ItemRecoveryOperation(false);

            if (request.isAsync()) {
                taskExecutorService.queue(
                        Lang.get("services.flr.forward.task"),
                        BasicAccountInfo.create(),
                        factory -> {
                            try {
                                doForward(request, operation);

                                request.success();
                            } catch (final Throwable t1) {
                                // Catches everything, since no caller waits on the queued task;
                                // the failure is handed back on the request object instead of
                                // propagating.
                                request.failure(t1);
                            }
                        }
                );
            } else {
                doForward(request, operation);
            }

            return operation.getId();
        } catch (final Throwable t) {
            throw new ItemRecoveryServiceException(t);
        }
    }

    private void doForward(final ItemForwardRequest request,
                           final ItemRecoveryOperation operation) throws ItemRecoveryServiceException, StorageFolderServiceException {
        // Fails with ItemRecoveryServiceException when the session uuid has no stored context.
        final T sessionContext = retrieveContext(request.getSessionUuid());
        final List<String> paths = request.getPaths();

        alerter.l7info("services.flr.before.forward", sessionContext.getUuid(), paths.size(), request.isPack(), String.valueOf(request.getOptions()));

        final DateTime now = DatetimeUtils.getCurrentDatetime();

        // The state check reads shared session state, so it runs under the context's lock; the
        // session can still change afterwards, which is why downloadToFile checks again.
        synchronized (sessionContext.getLOCK()) {
            assertActive(sessionContext);
        }

        // In OLR sessions all paths must belong to one session, because the single olrSessionInfo
        // taken from the first path is used for every download.
        if (sessionContext.isOlrSupport() && !sessionContext.doPathsBelongToSingleSession(paths))
            throw new ItemRecoveryServiceException(Lang.get("services.olr.diff.db"));

        // Requires at least one path: an empty list makes get(0) throw IndexOutOfBoundsException.
        final OlrSessionInfo olrSessionInfo = sessionContext.getOlrSessionIgnoreRootPath(paths.get(0));

        final BasicAccountInfo accountInfo = BasicAccountInfo.create();
        // OLR mode needs both session support and a session found for the first path; otherwise
        // the paths are passed on unchanged.
        final boolean olrMode = sessionContext.isOlrSupport() && olrSessionInfo != null;

        final String[] resultantPaths;

        if (olrMode) {
            // Paths are made relative to the OLR session's path before they are downloaded.
            resultantPaths = OlrUtils.olrAbsoluteToRelative(olrSessionInfo.getPath(), paths);
        } else {
            resultantPaths = paths.toArray(new String[0]);
        }

        alerter.l7info("services.flr.before.forward2", sessionContext.getUuid(), Arrays.toString(resultantPaths));

        final File flrDir = storageFolderService.getFolder("flr-data");
        // The directory is named by the current time in milliseconds; mkdir returns false if that
        // name already exists or the folder cannot be created, and the forward then fails here.
        final File targetDir = new File(flrDir, "" + now.getMillis());

        if (!targetDir.mkdir())
            throw new ItemRecoveryServiceException(Lang.get("services.flr.error.target.dir"));

        final List<MessageAttachmentInfo> attachments = new ArrayList<>(resultantPaths.length);
        // Stays true until a non-OLR session has been closed explicitly; while true, the finally
        // block calls closeIfPending instead.
        boolean tryPendingClosing = true;

        try {
            notifyOnStart(operation.getId(), sessionContext, request);

            // Pack mode yields one zip attachment named by getResultingFilename; otherwise each
            // path becomes its own raw file.
            if (request.isPack()) {
                final File targetFile = downloadToFile(
                        sessionContext,
                        operation,
                        resultantPaths,
                        olrSessionInfo,
                        targetDir,
                        DownloadRequest.OUTPUT_TYPE.FILE_ZIP,
                        request.getClientTimeZone(),
                        DtoHelperService.convertTo(OlrDownloadRequest.ENCODING.class, request.getEncoding()),
                        request.getOptions()
                );

                attachments.add(new MessageAttachmentInfo(targetFile, request.getResultingFilename(), false));
            } else {
                for (int i = 0; i < resultantPaths.length; i++) {
                    // Names are matched to paths by index, so the names list needs at least as
                    // many entries as there are paths.
                    final String displayFileName = request.getNames().get(i);

                    final File targetFile = downloadToFile(
                            sessionContext,
                            operation,
                            new String[]{resultantPaths[i]},
                            olrSessionInfo,
                            targetDir,
                            DownloadRequest.OUTPUT_TYPE.FILE_RAW,
                            request.getClientTimeZone(),
                            DtoHelperService.convertTo(OlrDownloadRequest.ENCODING.class, request.getEncoding()),
                            request.getOptions()
                    );

                    attachments.add(new MessageAttachmentInfo(targetFile, displayFileName, false));
                }
            }

            /* close non-olr sessions */
            if (!sessionContext.isOlrSupport()) {
                // Runs once all files are on local disk and before the email is sent, so the
                // session is released even if sending fails later.
                closeSession(sessionContext, accountInfo, false, true);

                tryPendingClosing = false;
            }
        } catch (final Throwable t) {
            // Downloaded files are discarded on any failure, so no email is sent and the temporary
            // folder does not remain.
            doCleanupForward(targetDir);

            if (!sessionContext.isOlrSupport()) {
                try {
                    // A close failure here is only logged, so the original error t is the one
                    // rethrown.
                    closeSession(sessionContext, accountInfo, false, true);

                    tryPendingClosing = false;
                } catch (final Throwable t1) {
                    alerter.error(t1);
                }
            }

            // Reports STOPPED or FAILED depending on whether the error chain holds a
            // StoppedActionException.
            fireStopOrFailEvent(operation.getId(), sessionContext, operation.getReason(), t);

            throw t;
        } finally {
            try {
                // Runs on success and on failure whenever no explicit close succeeded, which
                // covers every OLR session.
                if (tryPendingClosing)
                    closeIfPending(sessionContext, accountInfo);
            } catch (final Throwable t) {
                // A failure in this cleanup is reported as an event and logged but not rethrown,
                // so a successful download still goes on to the email step.
                fireStopOrFailEvent(operation.getId(), sessionContext, Utils.getDescription(t), t);

                alerter.error(t);
            }
        }

        try {
            // Attachments hold either the single zip or one raw file per path.
            final SendEmailRequest emailRequest =
                    new SendEmailRequest()
                            .setTo(request.getTo())
                            .setCc(request.getCc())
                            .setSubject(request.getSubject())
                            .setMessage(request.getBody())
                            .setAttachments(attachments);

            emailService.sendEmail(emailRequest);

            // COMPLETED is reported only after sendEmail returns without an exception.
            notifyOnCompletion(operation.getId(), FlrConstants.OPERATION_STATUS.COMPLETED, sessionContext, null);
        } catch (final EmailServiceException e) {
            // Only EmailServiceException is reported as an event here; the operation reason comes
            // from the email error description.
            fireStopOrFailEvent(operation.getId(), sessionContext,
                    Lang.get("services.flr.error.email.cannot.be.sent", Utils.getDescription(e)), e);

            throw new ItemRecoveryServiceException(e);
        } finally {
            // The temporary folder is deleted whether or not sending succeeded, so attachment
            // files exist only for the duration of the send.
            doCleanupForward(targetDir);
        }
    }

    /**
     * Streams the given paths into a new file with a random UUID name inside targetDir and returns
     * that file. The operation is registered on the session context, receives
     * operation::setStarted as a callback through the request, and is marked succeeded or failed
     * by the outcome of doDownload.
     */
    private File downloadToFile(
            final T sessionContext,
            final ItemRecoveryOperation operation,
            final String[] itemPaths,
            final OlrSessionInfo olrSessionInfo,
            final File targetDir,
            final DownloadRequest.OUTPUT_TYPE outputType,
            final DateTimeZone clientTimeZone,
            final OlrDownloadRequest.ENCODING encoding,
            final Map<String, String> options
    ) throws ItemRecoveryServiceException {
        final boolean olrMode = sessionContext.isOlrSupport() && Objects.nonNull(olrSessionInfo);
        final File targetFile = new File(targetDir, UUID.randomUUID().toString());
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(targetFile);
        } catch (final FileNotFoundException e) {
            alerter.error(e);
        }

        // An open failure was only logged above; this null check turns it into a recovery
        // exception naming the file.
        if (Objects.isNull(fos))
            throw new ItemRecoveryServiceException(Lang.get("services.flr.error.target.file", targetFile.getName()));

        try {
            final DownloadRequest downloadRequest;

            // Checking the state, building the request and registering the operation happen within
            // one lock hold, so a session that is no longer active is rejected before any
            // operation is registered on it.
            synchronized (sessionContext.getLOCK()) {
                assertActive(sessionContext);

                String zipComment = null;

                // Only zip output carries a comment describing the backup object and recovery
                // point; raw files get null.
                if (DownloadRequest.OUTPUT_TYPE.FILE_ZIP.equals(outputType)) {
                    zipComment = createZipComment(clientTimeZone, sessionContext.getTargetType(), sessionContext.getTargetId(),
                            sessionContext.getSpId());
                }

                // A fresh id for each call identifies this download in the log line below and is
                // passed to the request.
                final String requestId = UUID.randomUUID().toString();

                alerter.l7info("services.flr.before.download2", sessionContext.getUuid(), requestId, Arrays.toString(itemPaths));

                downloadRequest = newDownloadRequest(sessionContext, fos, itemPaths,
                        olrSessionInfo,
                        operation::setStarted,
                        outputType,
                        zipComment,
                        encoding, options, requestId);

                operation.setRequest(downloadRequest);
                // Keyed by the operation id, so in non-pack mode each call replaces the entry with
                // the same operation object now holding its latest request.
                sessionContext.getOperations().put(operation.getId(), operation);
            }

            try {
                // The transfer runs outside the lock, so other calls that take the session lock
                // are not held up while data is written.
                doDownload(sessionContext, olrSessionInfo, downloadRequest);

                operation.setSucceeded();
            } catch (final Throwable t) {
                // Any error marks the operation failed before it is wrapped, so the operation's
                // state matches the outcome the caller sees.
                operation.setFailed();

                throw new ItemRecoveryServiceException(t);
            }
        } finally {
            try {
                // The stream is closed in every case and close errors are ignored; fos is non-null
                // here because of the earlier check.
                fos.close();
            } catch (final IOException ignored) {
            }
        }

        return targetFile;
    }

    private void doCleanupForward(final File targetDir) {
        // deleteQuietly removes the folder with its contents and swallows errors, so cleanup never
        // replaces the error being handled.
        FileUtils.deleteQuietly(targetDir);
    }

    private void fireStopOrFailEvent(
            final String operationId,
            final T sessionContext,
            final String failReason,
            final Throwable t
    ) {
        // indexOfThrowable searches the whole cause chain: an ItemRecoveryServiceException
        // wrapping a StoppedActionException is reported as STOPPED, anything else as FAILED.
        final boolean wasStopped = ExceptionUtils.indexOfThrowable(t, StoppedActionException.class) != -1;
        final FlrConstants.OPERATION_STATUS status = (wasStopped ? FlrConstants.OPERATION_STATUS.STOPPED : FlrConstants.OPERATION_STATUS.FAILED);

        notifyOnCompletion(operationId, status, sessionContext, failReason);
    }

    /**
     * Raises the started event with details of the session and the request. Any error while
     * building or sending it, such as no integration for the app type or a missing backup object,
     * is only logged, so event problems never stop the forward.
     */
    private void notifyOnStart(final String operationUuid,
                               final T sessionContext,
                               final ItemForwardRequest request) {
        try {
            // A context without an application type is looked up as NONE.
            final FlrConstants.APP_TYPE appType =
                    sessionContext.getApplicationType() == null ?
                            FlrConstants.APP_TYPE.NONE :
                            sessionContext.getApplicationType();

            final RecoveryIntegration integration =
                    integrationLocatorService.getIntegrations(RecoveryIntegration.class).get(appType);
            final String recoveryTypeName = integration.getApplicationTypeEventDisplayName();
            final BackupObject targetBackupObject =
                    (BackupObject) InventoryUtils.getExisting(gr, InventoryTypeService.toVid(sessionContext.getTargetType(), sessionContext.getTargetId()));

            alerter.eventInfo(
                    EventConstants.SOURCE.FLR,
                    new RecoveryForwardStartedEvent(
                            sessionContext.getUuid(),
                            operationUuid,
                            new SessionRequestDto()
                                    .setHvType(sessionContext.getHvType())
                                    .setTargetType(sessionContext.getTargetType())
                                    .setTargetId(sessionContext.getTargetId())
                                    .setSavePointId(sessionContext.getSpId())
                                    .setOlrSupport(sessionContext.isOlrSupport())
                                    .setAppScan(sessionContext.getAppScan())
                                    .setAppType(sessionContext.getApplicationType())
                                    .setProxyTransporterVid(sessionContext.getProxyTransporterVid()),
                            new ForwardRequestDto()
                                    .setTo(request.getTo())
                                    .setCc(request.getCc())
                                    .setSubject(request.getSubject())
                                    .setBody(request.getBody())
                                    .setNames(request.getNames())
                                    .setPaths(request.getOriginPaths())
                                    .setPack(request.isPack())
                                    .setOptions(request.getOptions())
                                    .setPathObjects(request.getPathObjects())
                                    .setEncoding(request.getEncoding()),
                            AbstractRequest.INITIATOR.USER,
                            recoveryTypeName,
                            targetBackupObject.getName()
                    )
            );
        } catch (final Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Raises the completed event; as in notifyOnStart, errors are logged and swallowed.
     */
    private void notifyOnCompletion(final String operationUuid,
                                    final FlrConstants.OPERATION_STATUS operationStatus,
                                    final T sessionContext,
                                    final String reason) {
        try {
            final FlrConstants.APP_TYPE appType =
                    sessionContext.getApplicationType() == null ?
                            FlrConstants.APP_TYPE.NONE :
                            sessionContext.getApplicationType();

            final RecoveryIntegration integration =
                    integrationLocatorService.getIntegrations(RecoveryIntegration.class).get(appType);
            final String recoveryTypeName = integration.getApplicationTypeEventDisplayName();
            final BackupObject targetBackupObject =
                    (BackupObject) InventoryUtils.getExisting(gr, InventoryTypeService.toVid(sessionContext.getTargetType(), sessionContext.getTargetId()));

            // Only FAILED gets ERROR severity; COMPLETED and STOPPED are logged as INFO.
            alerter.event(
                    (operationStatus == FlrConstants.OPERATION_STATUS.FAILED ? PlatformEventConstants.SEVERITY.ERROR : PlatformEventConstants.SEVERITY.INFO),
                    EventConstants.SOURCE.FLR,
                    new RecoveryForwardCompletedEvent(
                            operationUuid,
                            operationStatus,
                            reason,
                            recoveryTypeName,
                            targetBackupObject.getName()
                    )
            );
        } catch (final Throwable t) {
            alerter.error(t);
        }
    }
}
