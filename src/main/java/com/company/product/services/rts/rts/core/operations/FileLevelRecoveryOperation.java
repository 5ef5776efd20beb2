/*
 * Supplies the file-level parts of the generic recovery flow in AbstractRecoveryOperation. It
 * turns a FileLevelRecoveryRequest into a SessionRecoveryRequest, resolving credentials from the
 * database or the request. It builds started, progress and complete events labelled with the
 * backup object's name. It also turns a recovery failure into reason text based on the
 * repository's transporter host and the share type. Session closing is delegated to the injected
 * FileLevelSessionCloseOperation.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.features.filelevel.model.FileLevelFlrSession;
import com.company.product.api.plugin.features.itemrestore.call.SessionRecoveryRequest;
import com.company.product.api.plugin.features.itemrestore.data.RecoveryType;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.recovery.call.FileLevelRecoveryRequest;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.exportbackup.ExportBackupConstants;
import com.company.product.services.exportbackup.core.ExportBackupUtils;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.flr.core.operations.AbstractRecoveryOperation;
import com.company.product.services.flr.core.operations.CloseableItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.rts.filelevel.core.operations.FileLevelSessionCloseOperation;
import com.company.product.services.rts.filelevel.core.session.FileLevelSessionContext;
import com.company.product.services.rts.rts.core.events.FileLevelRecoveryCompleteEvent;
import com.company.product.services.rts.rts.core.events.FileLevelRecoveryProgressEvent;
import com.company.product.services.rts.rts.core.events.FileLevelRecoveryStartedEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.Objects;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FileLevelRecoveryOperation extends AbstractRecoveryOperation<FileLevelSessionContext, FileLevelFlrSession, FileLevelRecoveryRequest, SessionRecoveryRequest>
        implements CloseableItemRecoveryOperation<FileLevelSessionContext, FileLevelFlrSession> {

    @Autowired
    private FileLevelSessionCloseOperation fileLevelSessionCloseOperation;
    /**
     * Resolver used to load stored credentials, look up the backup object and reattach its
     * repository.
     */
    @Autowired
    protected GenericResolver gr;

    @Override
    public AbstractSessionCloseOperation getSessionCloseOperation() {
        return fileLevelSessionCloseOperation;
    }

    @Override
    protected SessionRecoveryRequest createSession(FileLevelRecoveryRequest recoveryRequest) throws ItemRecoveryServiceException {

        try {
            CredentialDto credential = recoveryRequest.getCredential();
            // Only password credentials supply a username and password; a null credential or any
            // other type leaves both null in the session request.
            boolean isCredential = credential != null && credential.getType() == ApiConstants.CREDENTIAL_TYPE.PASSWORD;
            String username = null;
            String password = null;
            if (isCredential) {
                // A credential with an id is read from the database, and its stored username and
                // password override any in the request; without an id, the values sent inline are
                // used.
                if (credential.getId() != null) {
                    Credential dbCredential = gr.get(Credential.class, credential.getId());
                    username = dbCredential.getUsername();
                    password = dbCredential.getPassword();
                } else {
                    username = credential.getUsername();
                    password = credential.getPassword();
                }
            }

            // The two null arguments are left unset for file-level recovery; the resulting
            // filename is set on the returned request afterwards.
            return new SessionRecoveryRequest(
                    recoveryRequest.getSessionUuid(),
                    DtoHelperService.convertTo(RecoveryType.class, recoveryRequest.getRecoveryType()),
                    null,
                    recoveryRequest.getSelectedPaths(),
                    null,
                    recoveryRequest.getPathToTheShare(),
                    username,
                    password
            ).setResultingFilename(recoveryRequest.getResultingFilename());
        } catch (Throwable t) {
            // Any failure, including a missing stored credential, reaches the caller as
            // ItemRecoveryServiceException.
            throw new ItemRecoveryServiceException(t);
        }

    }

    @Override
    protected BasicEvent prepareStartedEvent(final FileLevelRecoveryRequest fileLevelRecoveryRequest,
                                             final FileLevelSessionContext sessionContext,
                                             String operationUuid, SessionRequestDto sessionRequestDto) {
        return new FileLevelRecoveryStartedEvent(sessionContext.getUuid(), operationUuid, sessionRequestDto,
                fileLevelRecoveryRequest, getBackupObjectName(sessionContext));
    }

    @Override
    protected BasicEvent prepareProgressEvent(String operationUuid, long totalFound, FileLevelSessionContext sessionContext) {
        return new FileLevelRecoveryProgressEvent(operationUuid, totalFound, getBackupObjectName(sessionContext));
    }

    @Override
    protected BasicEvent prepareCompleteEvent(final FileLevelSessionContext sessionContext, String operationUuid, FlrConstants.OPERATION_STATUS operationStatus, String operationReason) {
        return new FileLevelRecoveryCompleteEvent(operationUuid, operationStatus, operationReason, getBackupObjectName(sessionContext));
    }

    /**
     * Looks up the backup object by target type and id; a missing object yields the no-backup
     * text, and a name that is blank after trimming, such as "  ", yields the empty-backup text,
     * so events never carry a blank name.
     */
    private String getBackupObjectName(final FileLevelSessionContext sessionContext) {
        final BackupObject targetItem = InventoryUtils.get(gr, InventoryTypeService.toVid(sessionContext.getTargetType(), Long.valueOf(sessionContext.getTargetId())));
        String backupObjectName = Objects.nonNull(targetItem)
                ? targetItem.getName()
                : Lang.get("services.rts.filelevel.no.backup");

        if (backupObjectName.trim().isEmpty()) {
            backupObjectName = Lang.get("services.rts.filelevel.empty.backup");
        }

        return backupObjectName;
    }

    @Override
    protected String prepareRecoveryResponseReason(Throwable throwable,
                                                   SessionRecoveryRequest sessionRecoveryRequest,
                                                   FileLevelSessionContext sessionContext) {
        // Without a backup object there is no repository to get a host from, so the reason is just
        // the exception message.
        final BackupObject backupObject = InventoryUtils.get(gr, InventoryTypeService.toVid(sessionContext.getTargetType(), Long.valueOf(sessionContext.getTargetId())));
        if (backupObject == null) {
            return ExceptionUtils.getMessage(throwable);
        }

        // The reattached repository supplies the transporter host whose name and operating system
        // shape the reason text.
        final TransporterHost transporterHost = gr.reattach(backupObject.getRepository()).getTransporterHost();
        return ExportBackupUtils.getReasonTextByErrorCode(
                throwable,
                transporterHost.getName(),
                sessionRecoveryRequest.getPath(),
                (sessionRecoveryRequest.getUsername() != null && !sessionRecoveryRequest.getUsername().isEmpty()) ?
                        ExportBackupConstants.LOCATION.CIFS :
                        ExportBackupConstants.LOCATION.NFS,
                transporterHost.isLinuxTransporter(),
                ExportBackupConstants.EXPORT_TYPE.FILE_EXPORT
        );
    }
}
