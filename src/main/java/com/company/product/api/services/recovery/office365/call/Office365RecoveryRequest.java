/*
 * Lombok generates getters, setters that return this for chaining, and equals, hashCode and
 * toString that also include the CommonRecoveryRequest fields.
 */
package com.company.product.api.services.recovery.office365.call;

import com.company.product.api.services.activity.dto.recovery.Office365TeamsRecoveryParameters;
import com.company.product.api.services.recovery.call.CommonRecoveryRequest;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Recovers Microsoft 365 items of a session, to their own mailbox or site or to another one.
 */
@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class Office365RecoveryRequest extends CommonRecoveryRequest {

    /**
     * Vid of the Microsoft 365 account the items are recovered with.
     */
    private String accountVid;

    private List<String> items;

    private List<String> itemNames;

    /**
     * Uses the OverwriteBehaviour nested in CommonRecoveryRequest, not the OVERWRITE_BEHAVIOUR
     * enum of MsAdRecoveryRequest.
     */
    private CommonRecoveryRequest.OverwriteBehaviour overwriteBehaviour;

    /**
     * Each target is given as an id followed by a display name, for the mailbox and for the
     * location alike.
     */
    private String targetMailboxId;

    private String targetMailboxName;

    private String targetLocationId;

    private String targetLocationName;

    private Office365TeamsRecoveryParameters office365TeamsRecoveryParameters;

    private Long savepointEncryptionPasswordId;
}
