/*
 * Holds an SQL recovery request as plain data: its scope, target, overwrite rule and export
 * settings. Lombok generates the accessors, and its setters return the object for chaining.
 */
package com.company.product.services.rts.rts.core.events.dto;

import com.company.product.api.services.credential.dto.CredentialDto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A Microsoft SQL recovery request as kept with its activity.
 */
@Data
@Accessors(chain = true)
public class SqlRecoveryRequestDto {

    public enum SCOPE {
        DATABASE,
        TABLE,
        RECORD
    }

    /**
     * EXPORT stands for an export to a folder or share (LOCAL or CIFS in the request).
     */
    public enum LOCATION {
        ORIGINAL,
        CUSTOM,
        EXPORT,
        LOCAL,
        CIFS
    }

    public enum OVERWRITE_BEHAVIOUR {
        OVERWRITE,
        SKIP,
        RENAME
    }

    public enum EXPORT_TYPE {
        DATABASE_FILES,
        SQL_SCRIPT
    }

    /**
     * Has the same three constants as SCOPE but is a separate type, so a SCOPE value cannot be
     * stored in recoveryLevel, nor the other way round.
     */
    public enum RECOVERY_LEVEL {
        DATABASE,
        TABLE,
        RECORD
    }

    private SCOPE scope;

    private List<String> paths;

    private LOCATION location;

    private OVERWRITE_BEHAVIOUR overwriteBehaviour;

    private EXPORT_TYPE exportType;

    private String exportPath;

    /**
     * The credential of a CIFS target.
     */
    private CredentialDto credentialDto;

    private String targetDatabase;

    private RECOVERY_LEVEL recoveryLevel;

    private String customInstance;
}
