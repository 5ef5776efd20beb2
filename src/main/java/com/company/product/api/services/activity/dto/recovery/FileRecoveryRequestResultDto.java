/*
 * Records an agent file recovery with three enums taken from FileRecoveryRequest: target location,
 * overwrite behaviour and recovery type, plus a single path, a path list, path objects and a
 * credential.
 */
package com.company.product.api.services.activity.dto.recovery;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.recovery.call.FileRecoverPathObjects;
import com.company.product.api.services.recovery.call.FileRecoveryRequest;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A stored recovery of files through an agent, bound to the agent session opened to rerun it.
 */
@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class FileRecoveryRequestResultDto extends AbstractActivityDetailDto {

    private String sessionUuid;
    private ApiConstants.ACTIVITY_RECOVERY_TYPE type;
    private FileRecoveryRequest.LOCATION location;
    private FileRecoveryRequest.OVERWRITE_BEHAVIOUR overwriteBehaviour;
    /**
     * Held beside the paths list; the two are set independently.
     */
    private String path;
    private List<String> paths;
    private FileRecoveryRequest.RECOVERY_TYPE recoveryType;
    private List<FileRecoverPathObjects> pathObjects;
    /**
     * Named credentialDto here, while the file-level and NAS DTOs call theirs credential.
     */
    private CredentialDto credentialDto;
}
