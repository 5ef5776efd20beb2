/*
 * Holds one page of role rows together with a total count, both set at construction and exposed
 * only through getters.
 */
package com.company.product.services.security.role.mining.call;

import com.company.product.services.security.role.mining.dto.RoleBasicDto;

import java.util.List;

import lombok.Getter;

@Getter
public class GetRoleListResponse {
    private List<RoleBasicDto> data;
    private int total;

    public GetRoleListResponse(List<RoleBasicDto> data, int total) {
        this.data = data;
        this.total = total;
    }


}
