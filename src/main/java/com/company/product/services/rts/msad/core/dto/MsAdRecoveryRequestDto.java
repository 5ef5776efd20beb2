/*
 * Active Directory recovery settings as stored with the activity record: the kind of recovery, its
 * target, how existing objects and user passwords are treated, the items chosen, and the export or
 * share details.
 */
package com.company.product.services.rts.msad.core.dto;

import com.company.product.api.services.credential.dto.CredentialDto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * An Active Directory recovery request as kept with its activity.
 */
@Data
@Accessors(chain = true)
public class MsAdRecoveryRequestDto {

    public enum RECOVERY_TYPE {
        ORIGINAL,
        CUSTOM,
        EXPORT
    }

    public enum LOCATION {
        ORIGINAL,
        CIFS
    }

    public enum OVERWRITE_BEHAVIOUR {
        OVERWRITE,
        SKIP
    }

    public enum USER_PASSWORD {
        KEEP,
        RESET
    }

    private RECOVERY_TYPE recoveryType;

    private LOCATION location;

    private OVERWRITE_BEHAVIOUR overwriteBehaviour;

    private List<String> items;

    /**
     * The target folder of an export.
     */
    private String path;

    private String databasePath;

    private USER_PASSWORD userPassword;

    /**
     * ditRecovery and stopADInstance are primitive flags, so they are false unless set.
     */
    private boolean ditRecovery;

    private boolean stopADInstance;

    /**
     * The credential of a CIFS target.
     */
    private CredentialDto credentialDto;
}
