/*
 * Supplies the NAS-specific pieces of a file recovery to the generic recovery operation it
 * extends. It converts the API request into a SessionRecoveryRequest with resolved credentials,
 * builds the started, progress and completion events, names the session close operation, and turns
 * a failure into a readable reason. The events and the reason text all rely on the backup object
 * found from the session's target type and id. The reason text also depends on the transporter
 * host of the backup repository that holds the session's savepoint.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.features.itemrestore.call.SessionRecoveryRequest;
import com.company.product.api.plugin.features.itemrestore.data.RecoveryType;
import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.recovery.call.NasRecoveryRequest;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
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
import com.company.product.services.rts.nas.core.operations.NasSessionCloseOperation;
import com.company.product.services.rts.nas.core.session.NasSessionContext;
import com.company.product.services.rts.rts.core.events.NasRecoveryCompleteEvent;
import com.company.product.services.rts.rts.core.events.NasRecoveryProgressEvent;
import com.company.product.services.rts.rts.core.events.NasRecoveryStartedEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.Objects;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NasRecoveryOperation
        extends AbstractRecoveryOperation<NasSessionContext, NasFlrSession, NasRecoveryRequest, SessionRecoveryRequest>
        implements CloseableItemRecoveryOperation<NasSessionContext, NasFlrSession> {
    /**
     * Close operation for NAS sessions, exposed through getSessionCloseOperation.
     */
    @Autowired
    private NasSessionCloseOperation nasSessionCloseOperation;
    @Autowired
    private BackupRepositoryService backupRepositoryService;
    /**
     * Resolver used for stored credential lookups and for finding the session's backup object.
     */
    @Autowired
    protected GenericResolver gr;

    @Override
    public AbstractSessionCloseOperation getSessionCloseOperation() {
        return nasSessionCloseOperation;
    }

    /**
     * Username and password are filled only for a PASSWORD credential; any other type, or no
     * credential, leaves both null. A credential with an id is read from storage, and its stored
     * values win over those in the DTO; without an id the DTO's own values are used. Any failure
     * is wrapped in ItemRecoveryServiceException.
     */
    @Override
    protected SessionRecoveryRequest createSession(NasRecoveryRequest recoveryRequest) throws ItemRecoveryServiceException {
        try {
            CredentialDto credential = recoveryRequest.getCredential();
            boolean isCredential = credential != null && credential.getType() == ApiConstants.CREDENTIAL_TYPE.PASSWORD;

            String username = null;
            String password = null;
            if (isCredential) {
                if (credential.getId() != null) {
                    Credential dbCredential = gr.get(Credential.class, credential.getId());
                    username = dbCredential.getUsername();
                    password = dbCredential.getPassword();
                } else {
                    username = credential.getUsername();
                    password = credential.getPassword();
                }
            }

            // The resulting filename is carried over from the NAS request onto the session
            // request.
            return new SessionRecoveryRequest(
                    recoveryRequest.getSessionUuid(),
                    DtoHelperService.convertTo(RecoveryType.class, recoveryRequest.getRecoveryType()),
                    null,
                    recoveryRequest.getSelectedPaths(),
                    null,
                    recoveryRequest.getPathToTheShare(),
                    username, password).setResultingFilename(recoveryRequest.getResultingFilename()
            );
        } catch (Throwable t) {
            throw new ItemRecoveryServiceException(t);
        }
    }

    @Override
    protected BasicEvent prepareStartedEvent(NasRecoveryRequest nasRecoveryRequest, NasSessionContext sessionContext, String operationUuid, SessionRequestDto sessionRequestDto) {
        return new NasRecoveryStartedEvent(sessionContext.getUuid(), operationUuid, sessionRequestDto, nasRecoveryRequest, getBackupObjectName(sessionContext));
    }

    @Override
    protected BasicEvent prepareProgressEvent(String operationUuid, long totalFound, NasSessionContext sessionContext) {
        return new NasRecoveryProgressEvent(operationUuid, totalFound, getBackupObjectName(sessionContext));
    }

    @Override
    protected BasicEvent prepareCompleteEvent(NasSessionContext sessionContext, String operationUuid, FlrConstants.OPERATION_STATUS operationStatus, String operationReason) {
        return new NasRecoveryCompleteEvent(operationUuid, operationStatus, operationReason, getBackupObjectName(sessionContext) );
    }

    /**
     * Falls back to one localized text when the target is not in inventory and to another when its
     * name is blank. For example, a name of three spaces trims to empty and becomes the
     * empty-backup text.
     */
    private String getBackupObjectName(NasSessionContext sessionContext) {
        BackupObject targetItem = InventoryUtils.get(gr, InventoryTypeService.toVid(sessionContext.getTargetType(), sessionContext.getTargetId()));
        String backupObjectName = Objects.nonNull(targetItem) ? targetItem.getName() : Lang.get("services.rts.nas.no.backup");
        if (backupObjectName.trim().isEmpty()) {
            backupObjectName = Lang.get("services.rts.nas.empty.backup");
        }
        return backupObjectName;
    }

    /**
     * Gives the plain exception message when the backup object or its transporter host cannot be
     * found; a repository lookup error is reported and leads to the same fallback.
     */
    @Override
    protected String prepareRecoveryResponseReason(Throwable throwable, SessionRecoveryRequest sessionRecoveryRequest, NasSessionContext sessionContext) {
        BackupObject bo = InventoryUtils.get(gr, InventoryTypeService.toVid(sessionContext.getTargetType(), sessionContext.getTargetId()));
        if(bo == null) {
            return ExceptionUtils.getMessage(throwable);
        }

        TransporterHost transporterHost = null;
        try {
            // The repository is the one holding the session's savepoint for this backup object,
            // and its transporter host supplies the name and platform used in the reason text.
            BackupRepository br = backupRepositoryService.getActualBackupRepository(bo, InventoryTypeService.toVid(ResourceConstants.TYPE.SAVEPOINT, sessionContext.getSpId()));
            transporterHost = br.getTransporterHost();
        }catch (BackupObjectServiceException e){
            alerter.error(e);
        }
        if(transporterHost == null) {
            return ExceptionUtils.getMessage(throwable);
        }

        // The location is CIFS when the request has a non-empty username and NFS otherwise, so a
        // username that is an empty string counts as NFS.
        return ExportBackupUtils.getReasonTextByErrorCode(
                throwable,
                transporterHost.getName(),
                sessionRecoveryRequest.getPath(),
                sessionRecoveryRequest.getUsername() != null && !sessionRecoveryRequest.getUsername().isEmpty() ? ExportBackupConstants.LOCATION.CIFS : ExportBackupConstants.LOCATION.NFS,
                transporterHost.isLinuxTransporter(),
                ExportBackupConstants.EXPORT_TYPE.FILE_EXPORT);
    }
}
