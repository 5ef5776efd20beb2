/*
 * Used by RtsItemRecoveryManagement.recover. It names the session, the recovery type, the target
 * location and overwrite rule, and the items by paths or path objects.
 */
package com.company.product.api.services.recovery.call;

import com.company.product.api.services.credential.dto.CredentialDto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Recovers files through an agent session, to their original place or to a custom path.
 */
@Data
@Accessors(chain = true)
public class FileRecoveryRequest {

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

    private String sessionUuid;

    /**
     * These enums are nested in this class, separate from CommonRecoveryRequest's, so values of
     * one cannot be assigned to the other without mapping.
     */
    private RECOVERY_TYPE recoveryType;

    private LOCATION location;

    private OVERWRITE_BEHAVIOUR overwriteBehaviour;

    /**
     * Target path of a custom recovery.
     */
    private String path;

    private List<String> paths;

    private List<FileRecoverPathObjects> pathObjects;

    /**
     * Credential of a CIFS target.
     */
    private CredentialDto credentialDto;
}
