/*
 * Records a NAS recovery with the same field set as the file-level DTO; it is built empty with
 * setters, or copied from a NasRecoveryRequest. The parent's part counts in equals, hashCode and
 * toString.
 */
package com.company.product.api.services.activity.dto.recovery;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.recovery.call.CommonRecoveryRequest;
import com.company.product.api.services.recovery.call.FileRecoverPathObjects;
import com.company.product.api.services.recovery.call.NasRecoveryRequest;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A stored NAS recovery, bound to the session opened to rerun it.
 */
@Data
@NoArgsConstructor
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class NasRecoveryRequestResultDto extends AbstractActivityDetailDto {

    private String sessionUuid;
    /**
     * The copy constructor leaves this null, so it must be set on its own after copying.
     */
    private ApiConstants.ACTIVITY_RECOVERY_TYPE type;
    private CommonRecoveryRequest.RecoveryType recoveryType;
    private CommonRecoveryRequest.ExportLocation location;
    private List<String> selectedPaths;
    private List<FileRecoverPathObjects> pathObjects;
    private String pathToTheShare;
    /**
     * Named credential, while the agent file and SQL DTOs use credentialDto.
     */
    private CredentialDto credential;
    private String resultingFilename;
    /**
     * Primitive, so an empty instance holds 0.
     */
    private int clientTimeOffsetToUtc;

    /**
     * Stores what each getter of the request returns; the request must be non-null, or the first
     * getter call throws NullPointerException.
     */
    public NasRecoveryRequestResultDto(NasRecoveryRequest request) {
        this.sessionUuid = request.getSessionUuid();
        this.recoveryType = request.getRecoveryType();
        this.location = request.getLocation();
        this.selectedPaths = request.getSelectedPaths();
        this.pathObjects = request.getPathObjects();
        this.pathToTheShare = request.getPathToTheShare();
        this.credential = request.getCredential();
        this.resultingFilename = request.getResultingFilename();
        this.clientTimeOffsetToUtc = request.getClientTimeOffsetToUtc();
    }
}
