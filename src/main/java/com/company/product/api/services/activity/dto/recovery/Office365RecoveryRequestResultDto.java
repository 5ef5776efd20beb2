/*
 * Records a Microsoft 365 recovery: the account, the chosen items and their names, overwrite
 * behaviour, target mailbox and location given as id and name pairs, Teams options and a savepoint
 * password id. It is built empty or copied from an Office365RecoveryRequest; the parent's part
 * counts in equals, hashCode and toString.
 */
package com.company.product.api.services.activity.dto.recovery;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;
import com.company.product.api.services.recovery.call.CommonRecoveryRequest;
import com.company.product.api.services.recovery.office365.call.Office365RecoveryRequest;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A stored Microsoft 365 recovery, bound to the session opened to rerun it.
 */
@Data
@NoArgsConstructor
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class Office365RecoveryRequestResultDto extends AbstractActivityDetailDto {

    private String sessionUuid;
    /**
     * Not filled by the copy constructor, so it stays null until setType is called.
     */
    private ApiConstants.ACTIVITY_RECOVERY_TYPE type;
    private CommonRecoveryRequest.RecoveryType recoveryType;
    private CommonRecoveryRequest.ExportLocation location;
    private String accountVid;
    private List<String> items;
    private List<String> itemNames;
    private CommonRecoveryRequest.OverwriteBehaviour overwriteBehaviour;
    private String targetMailboxId;
    private String targetMailboxName;
    private String targetLocationId;
    private String targetLocationName;
    /**
     * Null whenever the request's getter returns null; otherwise holds the two Teams flags.
     */
    private Office365TeamsRecoveryParameters office365TeamsRecoveryParameters;
    /**
     * A boxed Long, so it may be null.
     */
    private Long savepointEncryptionPasswordId;

    /**
     * Stores each getter result of the request one by one, keeping target mailbox and location as
     * id and name pairs; a null request throws NullPointerException at the first call.
     */
    public Office365RecoveryRequestResultDto(Office365RecoveryRequest request) {
        this.sessionUuid = request.getSessionUuid();
        this.recoveryType = request.getRecoveryType();
        this.location = request.getLocation();
        this.accountVid = request.getAccountVid();
        this.items = request.getItems();
        this.itemNames = request.getItemNames();
        this.overwriteBehaviour = request.getOverwriteBehaviour();
        this.targetMailboxId = request.getTargetMailboxId();
        this.targetMailboxName = request.getTargetMailboxName();
        this.targetLocationId = request.getTargetLocationId();
        this.targetLocationName = request.getTargetLocationName();
        this.office365TeamsRecoveryParameters = request.getOffice365TeamsRecoveryParameters();
        this.savepointEncryptionPasswordId = request.getSavepointEncryptionPasswordId();
    }
}
