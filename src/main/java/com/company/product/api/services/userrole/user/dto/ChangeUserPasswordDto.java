/*
 * Input of UserManagement.changeLocalUserPassword. It picks the user by id and carries the current
 * and new password as Strings.
 */
package com.company.product.api.services.userrole.user.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A new password for a local user, with the current one.
 */
@Data
@Accessors(chain = true)
public class ChangeUserPasswordDto {

    private Long id;

    private String currentPassword;

    private String newPassword;
}
