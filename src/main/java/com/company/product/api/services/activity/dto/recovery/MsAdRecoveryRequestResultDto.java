/*
 * Records an Active Directory recovery with its overwrite behaviour, recovery type, location and
 * user password choice, all types taken from MsAdRecoveryRequest, plus items, paths and two flags.
 */
package com.company.product.api.services.activity.dto.recovery;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;
import com.company.product.api.services.recovery.msad.call.MsAdRecoveryRequest;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A stored Active Directory recovery, bound to the agent session opened to rerun it.
 */
@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class MsAdRecoveryRequestResultDto extends AbstractActivityDetailDto {

    private String sessionUuid;
    private ApiConstants.ACTIVITY_RECOVERY_TYPE type;
    private MsAdRecoveryRequest.OVERWRITE_BEHAVIOUR overwriteBehaviour;
    private MsAdRecoveryRequest.RECOVERY_TYPE recoveryType;
    private MsAdRecoveryRequest.LOCATION location;
    private List<String> items;
    private String path;
    private String databasePath;
    private MsAdRecoveryRequest.USER_PASSWORD userPassword;
    /**
     * Both flags are primitives, so an empty instance has them false rather than null.
     */
    private boolean ditRecovery;
    private boolean stopADInstance;
}
