/*
 * Records a SQL recovery with types from SqlRecoveryRequest for scope, location, overwrite
 * behaviour, export type and recovery level, plus paths, an export path, a credential, the target
 * database and a custom instance.
 */
package com.company.product.api.services.activity.dto.recovery;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.recovery.call.SqlRecoveryRequest;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A stored SQL recovery, bound to the agent session opened to rerun it.
 */
@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class SqlRecoveryRequestResultDto extends AbstractActivityDetailDto {

    private String sessionUuid;
    private ApiConstants.ACTIVITY_RECOVERY_TYPE type;
    private SqlRecoveryRequest.SCOPE scope;
    private List<String> paths;
    private SqlRecoveryRequest.LOCATION location;
    private SqlRecoveryRequest.OVERWRITE_BEHAVIOUR overwriteBehaviour;
    private SqlRecoveryRequest.EXPORT_TYPE exportType;
    private String exportPath;
    private CredentialDto credentialDto;
    private String targetDatabase;
    private SqlRecoveryRequest.RECOVERY_LEVEL recoveryLevel;
    /**
     * Kept as a plain String beside the enum choices; nothing here checks it against them.
     */
    private String customInstance;
}
