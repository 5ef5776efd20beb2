/*
 * Holds an Exchange recovery request as plain data: where items go, what happens to existing ones
 * and how they are exported. Lombok generates getters, equals, hashCode, toString and setters that
 * return the object so calls chain. Any field may be left null.
 */
package com.company.product.services.rts.rts.core.events.dto;

import com.company.product.api.services.credential.dto.CredentialDto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * An Exchange recovery request as kept with its activity.
 */
@Data
@Accessors(chain = true)
public class ExchangeRecoveryRequestDto {

    public enum RecoveryType {
        ORIGINAL,
        CUSTOM,
        EXPORT
    }

    /**
     * Separate from the overwrite enums of the file and SQL request dtos, so values cannot be
     * passed across them.
     */
    public enum OverwriteBehaviour {
        OVERWRITE,
        SKIP,
        RENAME
    }

    public enum ExportLocation {
        CIFS,
        NFS,
        LOCAL
    }

    public enum ExportType {
        PST,
        MSG
    }

    private String sessionUuid;

    private RecoveryType recoveryType;

    private OverwriteBehaviour overwriteBehaviour;

    private ExportLocation exportLocation;

    private ExportType exportType;

    private List<String> paths;

    private String exportPath;

    private String localPath;

    private String targetDatabase;

    private String targetMailbox;

    private String mailboxName;

    private List<String> selectedItemNames;

    /**
     * The credential of a CIFS target.
     */
    private CredentialDto credentialDto;
}
