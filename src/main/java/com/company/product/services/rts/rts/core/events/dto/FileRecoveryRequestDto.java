/*
 * Holds a file recovery request as plain data: its type, target location, overwrite rule and
 * paths. Lombok generates the accessors, with chaining setters.
 */
package com.company.product.services.rts.rts.core.events.dto;

import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.recovery.call.FileRecoverPathObjects;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A file recovery request as kept with its activity, so the recovery can be shown and run again.
 */
@Data
@Accessors(chain = true)
public class FileRecoveryRequestDto {

    public enum RECOVERY_TYPE {
        ORIGINAL,
        CUSTOM
    }

    public enum LOCATION {
        LOCAL,
        CIFS,
        NFS
    }

    public enum OVERWRITE_BEHAVIOUR {
        OVERWRITE,
        SKIP,
        RENAME
    }

    private RECOVERY_TYPE recoveryType;

    private LOCATION location;

    private OVERWRITE_BEHAVIOUR overwriteBehaviour;

    /**
     * The target folder of a custom recovery.
     */
    private String path;

    private List<String> paths;

    /**
     * Kept alongside the plain strings in paths; both lists are stored as set, and either may be
     * null.
     */
    private List<FileRecoverPathObjects> pathObjects;

    /**
     * The credential of a CIFS target.
     */
    private CredentialDto credentialDto;
}
