/*
 * Turns an Office 365 item recovery request from the API into the request sent to the plugin, and
 * builds the events reported while the recovery runs. createSession looks up the account's
 * discovery item through InventoryUtils and takes the client credentials from it. It chooses
 * between a client certificate and a client secret, and resolves the target mailbox and location
 * into a GUID path. The started, progress and complete events each carry the backup object's name,
 * which is resolved from the session context. When a recovery fails, the throwable's direct cause
 * is turned into a localized reason. Closing a session is handed to the injected
 * Office365SessionCloseOperation.
 */
package com.company.product.services.rts.office365.core.operations;

import com.company.product.api.plugin.features.itemrestore.data.OverwriteBehaviour;
import com.company.product.api.plugin.features.itemrestore.data.RecoveryType;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.features.olr.office365.call.Office365OlrRecoveryRequest;
import com.company.product.api.services.recovery.office365.call.Office365RecoveryRequest;
import com.company.product.hypervisors.office365.discovery.core.model.O365Item;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.certificate.core.model.Certificate;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.flr.core.operations.AbstractRecoveryOperation;
import com.company.product.services.flr.core.operations.CloseableItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.rts.office365.core.session.Office365SessionContext;
import com.company.product.services.rts.rts.core.events.Office365RecoveryCompleteEvent;
import com.company.product.services.rts.rts.core.events.Office365RecoveryProgressEvent;
import com.company.product.services.rts.rts.core.events.Office365RecoveryStartedEvent;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;
import com.nakivo.nbr.controller.execution.ActionException;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * {@link Office365RecoveryOperation} provides recovery API for Office365 items.
 */
@Component
public class Office365RecoveryOperation
    extends AbstractRecoveryOperation<Office365SessionContext, OlrSession, Office365RecoveryRequest, Office365OlrRecoveryRequest>
    implements CloseableItemRecoveryOperation<Office365SessionContext, OlrSession> {

    /**
     * Returned by getSessionCloseOperation to meet the CloseableItemRecoveryOperation contract, so
     * session closing runs through this bean.
     */
    @Autowired
    private Office365SessionCloseOperation office365SessionCloseOperation;
    
    @Override
    public AbstractSessionCloseOperation<Office365SessionContext, OlrSession> getSessionCloseOperation() {
        return office365SessionCloseOperation;
    }
    
    /**
     * Every failure is caught and wrapped in a new ItemRecoveryServiceException, including the
     * missing-account exception thrown inside the try block. Callers therefore see that exception
     * as the cause of another one.
     */
    @Override
    protected Office365OlrRecoveryRequest createSession(Office365RecoveryRequest request) throws ItemRecoveryServiceException {
        try {

            // The target is resolved before the account lookup, so the target path is computed
            // even when the account turns out to be missing.
            String targetMailboxVid = getTargetMailboxVid(request);
            String accountVid = request.getAccountVid();
            Office365DiscoveryItem office365DiscoveryItem = InventoryUtils.get(gr, accountVid);
            if (office365DiscoveryItem == null) {
                throw new ItemRecoveryServiceException(
                    Lang.get("services.rts.office365.object.does.not.exist", accountVid));
            }

            // Certificate authentication loads the Certificate through getExisting and leaves
            // clientSecret null. Otherwise the secret is used and both certificate fields stay
            // null. The username and password are passed on in either case.
            boolean isUseCertificate = office365DiscoveryItem.getAuthType().isCertificate();
            Certificate cert = isUseCertificate ? InventoryUtils.getExisting(gr, office365DiscoveryItem.getClientCertificateVid()) : null;
            

            String clientSecret = isUseCertificate ? null: office365DiscoveryItem.getClientSecret();
            byte[] certificate = cert != null ? cert.getCertificate() : null;
            String certificatePassword = cert != null ? cert.getPassword() : null;
            
            // Arguments are positional, so their order must match the Office365OlrRecoveryRequest
            // constructor. Recovery type and overwrite behaviour are converted from the API enums
            // to the plugin enums.
            return new Office365OlrRecoveryRequest(request.getSessionUuid(),
                DtoHelperService.convertTo(RecoveryType.class, request.getRecoveryType()),
                DtoHelperService.convertTo(OverwriteBehaviour.class, request.getOverwriteBehaviour()),
                request.getItems(),
                targetMailboxVid,
                office365DiscoveryItem.getClientId(),
                office365DiscoveryItem.getTenantId(),
                clientSecret,
                office365DiscoveryItem.getUsername(),
                office365DiscoveryItem.getPassword(),
                certificate,
                certificatePassword,
                DtoHelperService.create(request.getOffice365TeamsRecoveryParameters())
            );
        } catch (Throwable t) {
            throw new ItemRecoveryServiceException(t);
        }
    }
    
    /**
     * Builds the target path from the mailbox GUID, with the location GUID appended after a slash.
     * For example, a mailbox resolving to GUID "A" and a location resolving to "B" give "A/B".
     */
    private String getTargetMailboxVid(Office365RecoveryRequest request) {
        String targetMailboxVid = request.getTargetMailboxId();
        // If the mailbox id is empty or does not resolve, the request's raw value is kept as the
        // prefix.
        if (!StringUtils.isEmpty(targetMailboxVid)) {
            O365Item mb = InventoryUtils.get(gr, targetMailboxVid);
            if (Objects.nonNull(mb)) {
                targetMailboxVid = mb.getGuid();
            }
        }
        String targetLocationVid = request.getTargetLocationId();
        // A location that is empty or does not resolve leaves the mailbox part unchanged, with no
        // trailing slash.
        if (!StringUtils.isEmpty(targetLocationVid)) {
            O365Item mb = InventoryUtils.get(gr, targetLocationVid);
            if (Objects.nonNull(mb)) {
                targetMailboxVid += "/" + mb.getGuid();
            }
        }
        return targetMailboxVid;
    }

    @Override
    protected BasicEvent prepareStartedEvent(Office365RecoveryRequest recoveryRequest, Office365SessionContext sessionContext, String operationUuid, SessionRequestDto sessionRequestDto) {
        // The started event gets a new, empty AgentSessionRequestDto next to the session request
        // DTO.
        return new Office365RecoveryStartedEvent(sessionContext.getUuid(), operationUuid, sessionRequestDto, new AgentSessionRequestDto(), recoveryRequest, getBackupObjectName(sessionContext));
    }

    @Override
    protected BasicEvent prepareProgressEvent(String operationUuid, long totalFound, Office365SessionContext sessionContext) {
        return new Office365RecoveryProgressEvent(operationUuid, totalFound, getBackupObjectName(sessionContext));
    }
    
    @Override
    protected BasicEvent prepareCompleteEvent(Office365SessionContext sessionContext, String operationUuid, FlrConstants.OPERATION_STATUS operationStatus, String operationReason) {
        return new Office365RecoveryCompleteEvent(operationUuid, operationStatus, operationReason, getBackupObjectName(sessionContext));
    }
    
    /**
     * Rebuilds the backup object's inventory id from the context's target type and target id.
     * Long.valueOf throws NumberFormatException if the target id is not numeric.
     */
    private String getBackupObjectName(Office365SessionContext context) {
        BackupObject targetItem = InventoryUtils.get(gr, InventoryTypeService.toVid(context.getTargetType(), Long.valueOf(context.getTargetId())));
        // A missing object and a blank name get two different localized placeholders, so the
        // events can tell them apart. A name of only spaces counts as blank.
        String backupObjectName = Objects.nonNull(targetItem) ? targetItem.getName() : Lang.get("services.rts.office365.no.backup");
        if (backupObjectName.trim().isEmpty()) {
            backupObjectName = Lang.get("services.rts.office365.empty.backup");
        }
        return backupObjectName;
    }

    /**
     * Only the throwable's direct cause is checked, not deeper links in the chain. The reasons for
     * a full temporary cache folder, an exceeded EWS quota and a disabled mailbox place get
     * localized messages. The disabled-place message embeds the literal "Mailbox" and the cause's
     * message.
     */
    @Override
    protected String prepareRecoveryResponseReason(Throwable throwable, Office365OlrRecoveryRequest sessionRecoveryRequest, Office365SessionContext sessionContext) {
        Throwable cause = throwable.getCause();
        if (cause instanceof ActionException){
            ActionException.FailureReason failureReason = ((ActionException) cause).getReason();
            switch(failureReason) {
            case TRANSPORTER_CACHE_FOLDER_TMP_NO_SPACE:
                return Lang.get("services.rts.office365.transporter.tmp.no.space");
            case MS_EWS_QUOTA_EXCEEDED:
                return Lang.get("services.rts.office365.transporter.quota.exceeded");
            case DISABLED_MAILBOX_PLACE:
                return Lang.get("services.rts.office365.missing.recoverable.folder", "Mailbox", cause.getMessage());
            default:
                break;
            }
        }
        // For other reasons and non-ActionException causes, the cause's message is returned. If
        // there is no cause, the throwable's own message is used.
        return Objects.nonNull(cause) ? cause.getMessage() : throwable.getMessage();
    }
    
}
