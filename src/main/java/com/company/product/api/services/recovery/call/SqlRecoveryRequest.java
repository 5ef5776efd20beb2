/*
 * Names the session, the scope and paths, the target location and overwrite rule, export settings,
 * the target database and instance, and a recovery level.
 */
package com.company.product.api.services.recovery.call;

import com.company.product.api.services.credential.dto.CredentialDto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Recovers SQL Server databases, tables or rows through an agent session, or exports them.
 */
@Data
@Accessors(chain = true)
public class SqlRecoveryRequest {

    /**
     * SCOPE and RECOVERY_LEVEL have the same constants but are separate types, and both are
     * fields, so a request can hold different values in each.
     */
    public enum SCOPE {
        DATABASE,
        TABLE,
        RECORD
    }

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

    public enum RECOVERY_LEVEL {
        DATABASE,
        TABLE,
        RECORD
    }

    private String sessionUuid;

    private SCOPE scope;

    private List<String> paths;

    private LOCATION location;

    private OVERWRITE_BEHAVIOUR overwriteBehaviour;

    private EXPORT_TYPE exportType;

    private String exportPath;

    /**
     * Credential of a CIFS target.
     */
    private CredentialDto credentialDto;

    private String targetDatabase;

    private RECOVERY_LEVEL recoveryLevel;

    /**
     * customInstance and targetDatabase are plain Strings, null until set.
     */
    private String customInstance;
}
