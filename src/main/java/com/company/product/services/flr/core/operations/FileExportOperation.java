/*
 * Exports selected items from an FLR session to a CIFS or NFS share in the background. run queues
 * a task that calls doExport. Under the session lock, doExport checks that the session is active,
 * records transporter details on the request, builds the plugin export request and registers an
 * ItemRecoveryOperation in the session. It then waits until the session has no running operation
 * before calling exportToShare. Start and completion events go out through the alerter, and the
 * session is closed if pending when the export ends, whatever the outcome.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.flr.call.FlrExportRequest;
import com.company.product.api.plugin.features.itemrestore.call.util.DownloadProgressListener;
import com.company.product.api.plugin.features.repository.model.PluginCifsFolder;
import com.company.product.api.plugin.features.repository.model.PluginFolder;
import com.company.product.api.plugin.features.repository.model.PluginNfsFolder;
import com.company.product.constants.ResourceConstants.TYPE;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AbstractRequest.INITIATOR;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants.SEVERITY;
import com.company.product.services.exportbackup.ExportBackupConstants.EXPORT_TYPE;
import com.company.product.services.exportbackup.ExportBackupConstants.LOCATION;
import com.company.product.services.exportbackup.core.ExportBackupUtils;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.FlrConstants.APP_TYPE;
import com.company.product.services.flr.FlrConstants.OPERATION_STATUS;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.call.ItemExportRequest;
import com.company.product.services.flr.core.events.RecoveryExportCompletedEvent;
import com.company.product.services.flr.core.events.RecoveryExportStartedEvent;
import com.company.product.services.flr.core.events.dto.ExportRequestDto;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.flr.core.integration.RecoveryIntegration;
import com.company.product.services.flr.core.model.FlrSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.nakivo.nbr.controller.execution.StoppedActionException;

import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static org.apache.commons.lang3.exception.ExceptionUtils.indexOfThrowable;

@Component
public class
FileExportOperation extends AbstractItemRecoveryOperation<FlrSessionContext, FlrSession>
        implements CloseableItemRecoveryOperation<FlrSessionContext, FlrSession> {

    /**
     * Set through the autowired setter below and returned by getSessionCloseOperation.
     */
    private FlrSessionCloseOperation flrSessionCloseOperation;

    @Autowired
    private BackupRepositoryService backupRepositoryService;

    @Autowired
    public void setFlrSessionCloseOperation(FlrSessionCloseOperation flrSessionCloseOperation) {
        this.flrSessionCloseOperation = flrSessionCloseOperation;
    }

    /**
     * Supplies the close operation that the CloseableItemRecoveryOperation side of this class
     * works with.
     */
    @Override
    public AbstractSessionCloseOperation<FlrSessionContext, FlrSession> getSessionCloseOperation() {
        return flrSessionCloseOperation;
    }

    public void run(FlrSessionContext context, ItemExportRequest request) throws ItemRecoveryServiceException {
        try {
            // Any location other than CIFS, null included, picks the NFS task name.
            String taskId = ItemExportRequest.LOCATION.CIFS.equals(request.getLocation()) ?
                    "services.flr.export.cifs.task" :
                    "services.flr.export.nfs.task";
            // Queueing returns without waiting for the export. Failures inside the task go to the
            // alerter and never reach the caller, so run throws only if queueing itself fails.
            taskExecutorService.queue(
                    Lang.get(taskId),
                    BasicAccountInfo.create(),
                    factory -> {
                        try {
                            doExport(context, request);
                        } catch (Throwable th) {
                            alerter.error(th);
                        }
                    }
            );
        } catch (Throwable t) {
            throw new ItemRecoveryServiceException(t);
        }
    }

    private void doExport(FlrSessionContext sessionContext, ItemExportRequest request) throws ItemRecoveryServiceException {
        // Captured at the start so that closeIfPending in the finally block uses this same account
        // info.
        BasicAccountInfo accountInfo = BasicAccountInfo.create();
        ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
        try {
            alerter.l7info("services.flr.before.export", sessionContext.getUuid(), request.toString());
            // Credentials held on the session replace whatever the request carried, so
            // createPluginFolder later reads the session's CIFS credentials.
            if (sessionContext.getCifsCredentials() != null) {
                request.setCredentialDto(sessionContext.getCifsCredentials());
            }

            FlrExportRequest flrExportRequest;
            // The steps from the activity check to registering the operation all run while holding
            // the session lock, the same lock the progress listener and the failure path take.
            synchronized (sessionContext.getLOCK()) {
                assertActive(sessionContext);

                BackupObject bo = InventoryUtils.get(gr, request.getBoVid());
                Savepoint sp = InventoryUtils.get(gr, TYPE.SAVEPOINT, sessionContext.getSpId());

                BackupRepository br = backupRepositoryService.getActualBackupRepository(bo, sp);
                // The Linux flag and transporter name are stored so that getCommonFailedReason can
                // word a failure; a failure before this point leaves them as they were.
                request.setLinuxTransporter(br.getTransporterHost().isLinuxTransporter());
                request.setTransporterName(br.getTransporterHost().getName());

                // checkRunningOperation loops only while operation.isStarted() holds, so this call
                // is what puts the export into its wait.
                operation.setStarted();

                // Each progress callback from the export calls setStarted again under the session
                // lock.
                DownloadProgressListener downloadProgressListener = () -> {
                    synchronized (sessionContext.getLOCK()) {
                        operation.setStarted();
                    }
                };

                flrExportRequest = new FlrExportRequest()
                        .setResolver(sessionContext.getResolver())
                        .setFolder(createPluginFolder(request))
                        .setPaths(request.getPaths().toArray(new String[0]))
                        .setResultingFilename(request.getResultingFilename())
                        .setListener(downloadProgressListener);
                // Kept on the operation so that a stop flag set on this request is seen by
                // checkRunningOperation and by the status check after the export.
                operation.setRequest(flrExportRequest);

                notifyOnStart(operation.getId(), sessionContext, request);
                // Registered under its id only after the start event, still inside the lock.
                sessionContext.getOperations().put(operation.getId(), operation);
            }

            // Called outside the lock because it sleeps. If the request is stopped while waiting
            // it throws StoppedActionException, which the catch block treats as a stop rather than
            // a failure.
            checkRunningOperation(sessionContext, operation);

            // Blocks until the export to the share finishes.
            sessionContext.getSession().exportToShare(flrExportRequest);

            operation.setSucceeded();

            // A stop flag set during the export still reports STOPPED, even though exportToShare
            // returned normally.
            OPERATION_STATUS operationStatus =
                    operation.getRequest().isStop() ? OPERATION_STATUS.STOPPED : OPERATION_STATUS.COMPLETED;
            notifyOnCompletion(operation.getId(), operationStatus, sessionContext, operation.getReason());
        } catch (Throwable t) {
            // The whole cause chain is searched, so a StoppedActionException wrapped inside other
            // exceptions still counts as a stop.
            boolean wasStopped = indexOfThrowable(t, StoppedActionException.class) != -1;
            synchronized (sessionContext.getLOCK()) {
                if (wasStopped) {
                    operation.setSucceeded();
                } else {
                    // The failure reason is built from the error and the request's location, path
                    // and transporter details.
                    operation.setFailed().setReason(getCommonFailedReason(t, request));
                }
            }
            FlrConstants.OPERATION_STATUS status = wasStopped ? OPERATION_STATUS.STOPPED : OPERATION_STATUS.FAILED;
            notifyOnCompletion(operation.getId(), status, sessionContext, operation.getReason());
            // A stop ends quietly with a STOPPED event. Only real failures are rethrown, and
            // inside the queued task they end up at alerter.error.
            if (!wasStopped) {
                throw new ItemRecoveryServiceException(t);
            }
        } finally {
            // Runs after success, stop and failure alike, including when the exception above is
            // rethrown.
            closeIfPending(sessionContext, accountInfo);
        }
    }

    // Polls until no other operation runs in the session, then claims it; throws if the operation is stopped meanwhile.
    public static void checkRunningOperation(FlrSessionContext context,
                                             ItemRecoveryOperation operation) throws StoppedActionException {
        while (operation.isStarted()) {
            try {
                // The sleep comes before the first check, so even a free session is claimed only
                // after 15 seconds.
                Thread.sleep(15000L);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and goes on to the stop check rather than leaving
                // the loop.
                Thread.currentThread().interrupt();
            }

            if (operation.getRequest().isStop()) {
                throw new StoppedActionException();
            }

            synchronized (context.getLOCK()) {
                // Claims the session by setting the running flag under the same lock doExport
                // uses; if another operation holds it, the loop sleeps again.
                if (!context.isRunningOperation()) {
                    context.setRunningOperation(true);
                    break;
                }
            }
        }
    }

    private String getCommonFailedReason(Throwable exportException, ItemExportRequest request) {
        EXPORT_TYPE exportType = EXPORT_TYPE.FILE_EXPORT;
        // Maps the request's location to the export LOCATION by constant name; a name with no
        // matching constant makes valueOf throw IllegalArgumentException.
        LOCATION location = LOCATION.valueOf(request.getLocation().name());
        return ExportBackupUtils.getReasonTextByErrorCode(
                exportException,
                request.getTransporterName(),
                request.getPath(),
                location,
                request.isLinuxTransporter(),
                exportType);
    }

    private PluginFolder createPluginFolder(ItemExportRequest request) {
        if (ItemExportRequest.LOCATION.CIFS.equals(request.getLocation())) {
            String userName;
            String password;

            // A stored credential id wins: the username and password are read from the Credential
            // entity and the DTO's own values are ignored. CIFS needs a credential DTO on the
            // request.
            if (request.getCredentialDto().getId() != null) {
                Credential dbCredential = gr.get(Credential.class, request.getCredentialDto().getId());
                userName = dbCredential.getUsername();
                password = dbCredential.getPassword();
            } else {
                userName = request.getCredentialDto().getUsername();
                password = request.getCredentialDto().getPassword();
            }

            // Mount options come from the request's advanced options and are null when there are
            // none.
            return new PluginCifsFolder(request.getPath(), userName, password, toMountOptions(request.getAdvancedOptions()));
        } else {
            return new PluginNfsFolder(request.getPath(), toMountOptions(request.getAdvancedOptions()));
        }
    }

    private void notifyOnStart(String operationUuid, FlrSessionContext sessionContext, ItemExportRequest request) {
        try {
            // A session without an application type falls back to the integration registered for
            // APP_TYPE.NONE.
            RecoveryIntegration integration = integrationLocatorService.getIntegrations(RecoveryIntegration.class)
                    .get(sessionContext.getApplicationType() == null ? APP_TYPE.NONE : sessionContext.getApplicationType());
            String recoveryTypeName = integration.getApplicationTypeEventDisplayName();
            // The target backup object supplies the name shown in the event.
            BackupObject targetBackupObject =
                    InventoryUtils.getExisting(gr, InventoryTypeService.toVid(sessionContext.getTargetType(), sessionContext.getTargetId()));
            alerter.eventInfo(
                    EventConstants.SOURCE.FLR,
                    new RecoveryExportStartedEvent(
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
                            new ExportRequestDto()
                                    .setLocation(request.getLocation())
                                    .setSessionUuid(request.getSessionUuid())
                                    .setBoVid(request.getBoVid())
                                    .setPaths(request.getOriginPaths())
                                    .setPath(request.getPath())
                                    .setCredentialDto(request.getCredentialDto())
                                    .setAdvancedOptions(request.getAdvancedOptions())
                                    .setResultingFilename(request.getResultingFilename())
                                    .setClientTimeOffsetToUtc(request.getClientTimeOffsetToUtc())
                                    .setPathObjects(request.getPathObjects()),
                            INITIATOR.USER,
                            recoveryTypeName,
                            targetBackupObject.getName()
                    ));
        } catch (Throwable t) {
            // Event failures are only logged, so a problem building the start event never stops
            // the export.
            alerter.error(t);
        }
    }

    private void notifyOnCompletion(String operationUuid,
                                    FlrConstants.OPERATION_STATUS operationStatus,
                                    FlrSessionContext sessionContext,
                                    String reason) {
        try {
            RecoveryIntegration integration = integrationLocatorService.getIntegrations(RecoveryIntegration.class)
                    .get(sessionContext.getApplicationType() == null ? APP_TYPE.NONE : sessionContext.getApplicationType());
            String recoveryTypeName = integration.getApplicationTypeEventDisplayName();
            BackupObject targetBackupObject =
                    InventoryUtils.getExisting(gr, InventoryTypeService.toVid(sessionContext.getTargetType(), sessionContext.getTargetId()));
            // Only FAILED is raised as an error event; STOPPED and COMPLETED are info.
            alerter.event(
                    operationStatus == FlrConstants.OPERATION_STATUS.FAILED ?
                            SEVERITY.ERROR :
                            SEVERITY.INFO,
                    EventConstants.SOURCE.FLR,
                    new RecoveryExportCompletedEvent(
                            operationUuid,
                            operationStatus,
                            reason,
                            recoveryTypeName,
                            targetBackupObject.getName()
                    )
            );
        } catch (Throwable t) {
            // As with the start event, errors here are logged and swallowed, so doExport carries
            // on after reporting.
            alerter.error(t);
        }
    }

    /**
     * The advanced options as mount options: "name=value" pairs, or bare names for empty values,
     * joined by commas; null without options.
     */
    private static String toMountOptions(Map<String, String> options) {
        if (options == null || options.isEmpty()) {
            return null;
        }
        // For example, {vers=3, ro=""} becomes "vers=3,ro"; the order of the pairs follows the
        // map's iteration order.
        return options.entrySet().stream()
                .map(e -> e.getValue() == null || e.getValue().isEmpty() ? e.getKey() : e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining(","));
    }
}
