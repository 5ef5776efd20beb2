/*
 * Input of UserManagement.changeLocalUserProfile; id picks the user whose name and email are set.
 */
package com.company.product.api.services.userrole.user.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The name and mail of a local user.
 */
@Data
@Accessors(chain = true)
public class ChangeUserProfileDto {

    private Long id;

    private String name;

    private String email;
}
