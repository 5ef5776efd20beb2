/*
 * Nested in UserDto and UserBasicInfoDto and returned by resetTwoFaConfig. The enabled and
 * configured flags are boxed Booleans and may be null.
 */
package com.company.product.api.services.userrole.twofa.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The two-factor authentication of a user: whether it is on and configured, its method and the verification of the mail.
 */
@Data
@Accessors(chain = true)
public class TwoFaInfoDto {

    private Long id;

    private String name;

    private ApiConstants.USER_TYPE userType;

    private String email;

    private String alternativeEmail;

    private Boolean enabled;

    private Boolean configured;

    private ApiConstants.TWO_FA_METHOD_TYPE methodType;

    private ApiConstants.TWO_FA_EMAIL_STATUS emailStatus;

    private String backupCodes;

    /**
     * Primitive, so it defaults to false, and Lombok names its getter isCanSkipTwoFaConfiguration.
     */
    private boolean canSkipTwoFaConfiguration;
}
