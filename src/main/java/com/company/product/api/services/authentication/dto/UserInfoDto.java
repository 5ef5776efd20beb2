/*
 * Lombok data class with chained setters; twoFaInfo nests the user's second-factor settings.
 */
package com.company.product.api.services.authentication.dto;

import com.company.product.api.services.userrole.twofa.dto.TwoFaInfoDto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The logged user as a session sees it: its permissions and its second-factor settings.
 */
@Data
@Accessors(chain = true)
public class UserInfoDto {

    private Long id;
    private String name;
    /**
     * For this array field, Lombok's equals and hashCode compare element by element, while the
     * getter returns the stored array itself.
     */
    private String[] permissions;
    private TwoFaInfoDto twoFaInfo;
}
