/*
 * Adds the selected paths, the share path and credential, and the result file name to the
 * inherited fields.
 */
package com.company.product.api.services.recovery.call;

import com.company.product.api.services.credential.dto.CredentialDto;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Recovers files of a backup to their place or to a share.
 */
@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class FileLevelRecoveryRequest extends CommonRecoveryRequest {

    /**
     * Lombok's callSuper settings make equals, hashCode and toString include the inherited
     * sessionUuid, recoveryType and location, so two requests that differ only there are not
     * equal.
     */
    private List<String> selectedPaths;

    private List<FileRecoverPathObjects> pathObjects;

    private String pathToTheShare;

    private CredentialDto credential;

    private String resultingFilename;

    /**
     * Offset of the client's time zone to UTC, in milliseconds.
     */
    private int clientTimeOffsetToUtc;
}
