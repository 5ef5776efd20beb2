/*
 * Adds the same fields as FileLevelRecoveryRequest to the inherited session, type and location.
 */
package com.company.product.api.services.recovery.call;

import com.company.product.api.services.credential.dto.CredentialDto;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Recovers items of a NAS backup to their share or to another one.
 */
@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class NasRecoveryRequest extends CommonRecoveryRequest {

    /**
     * callSuper makes equals, hashCode and toString cover the inherited fields. A
     * NasRecoveryRequest is still never equal to a FileLevelRecoveryRequest with the same values.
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
