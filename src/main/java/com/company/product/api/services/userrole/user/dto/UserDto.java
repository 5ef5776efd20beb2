/*
 * Bean returned by getUser and passed to createLocalUser, updateLocalUser and updateADUser. The
 * action enum chooses between adding, editing and deleting.
 */
package com.company.product.api.services.userrole.user.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.userrole.twofa.dto.TwoFaInfoDto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A user with its role, tenant and two-factor authentication. The action says what to do with it
 * when a tenant's users are saved.
 */
@Data
@Accessors(chain = true)
public class UserDto {

    public enum ACTION {
        ADD_LOCAL,
        EDIT_LOCAL,
        EDIT_AD,
        DELETE
    }

    private Long id;

    private String username;

    private String name;

    private String description;

    private String email;

    private String password;

    private boolean generatePassword;

    private boolean administrator;

    private ApiConstants.USER_TYPE userType;

    private Long roleId;

    private String roleName;

    private ApiConstants.ROLE_TYPE roleType;

    /**
     * Primitive flag kept apart from roleId, defaulting to false.
     */
    private boolean roleChanged;

    private Long tenantId;

    private String tenantUuid;

    private String tenantName;

    private boolean tenantDisabled;

    private boolean remoteTenantUser;

    /**
     * The same TwoFaInfoDto type that UserBasicInfoDto nests.
     */
    private TwoFaInfoDto twoFaInfo;

    /**
     * A plain enum reference, so the action is null until set.
     */
    private ACTION action;
}
