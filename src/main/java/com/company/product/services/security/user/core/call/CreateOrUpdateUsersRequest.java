/*
 * Pairs a tenant UUID with the user DTOs to create or update in it, through chained accessors.
 */
package com.company.product.services.security.user.core.call;

import com.company.product.api.services.userrole.user.dto.UserDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CreateOrUpdateUsersRequest {

    private String tenantUuid;
    private List<UserDto> userDtos;
}
