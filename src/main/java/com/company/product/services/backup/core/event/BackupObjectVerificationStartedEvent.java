/*
 * Event for the start or resumption of one backup's verification. It keeps the backup id and name,
 * the initiator and user, and the process uuid in final fields with getters for listeners. One
 * flag switches both the title and the description between the started and resumed texts.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

import lombok.Getter;

/**
 * The verification of a backup started or resumed.
 */
@Getter
@EventObject(uuid = "C3BEA82FAA1D2BB4939C68B07D7B6355",
        id = "bo.verification.started",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BackupObjectVerificationStartedEvent extends AbstractRepositoryEvent {

    private final Long backupObjectId;
    private final String backupObjectName;
    private final AbstractRequest.INITIATOR initiator;
    private final AccountInfo initiatorUser;
    private final String uuid;
    private final boolean resume;

    // uuid is the process uuid that the finished, stopped and failed events of the same
    // verification carry too.
    public BackupObjectVerificationStartedEvent(BackupRepository br, BackupObject bo, AbstractRequest.INITIATOR initiator,
            AccountInfo initiatorUser, String uuid, boolean resume) {
        // Id and name are read out of bo when the event is built, so the event does not depend on
        // the object afterwards.
        this.backupObjectId = bo.getId();
        this.backupObjectName = bo.getName();
        this.initiator = initiator;
        this.initiatorUser = initiatorUser;
        this.uuid = uuid;
        this.resume = resume;
        // resume chooses both keys together: true gives the resumed title and text, false the
        // started ones. The description takes only the backup name.
        setL7Title(resume ? "event.bo.verification.resumed.title" : "event.bo.verification.started.title");
        setL7Description(resume ? "event.bo.verification.resumed.text" : "event.bo.verification.started.text", bo.getName());
        // The repository id goes in lParam, while the backup id has its own field.
        lParam = br.getId();
    }
}
