/*
 * Mutable request bean holding name, role, state, tenant and user-count values for an AD group
 * list query, on top of the inherited user and role context; Lombok setters return this, so calls
 * chain.
 */
package com.company.product.services.security.ad.adgroup.mining.call;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.core.call.AbstractUserAndRoleRequest;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GetADGroupListRequest extends AbstractUserAndRoleRequest {

    private String tid;
    private String name;
    private List<Long> roleIds;
    private ADGroup.STATE state;
    private String searchName;
    private String roleName;
    private String tenantName;
    private ApiConstants.TENANT_TYPE tenantType;
    /**
     * Starts at -1, not the primitive default 0, and keeps -1 if a caller never sets it.
     */
    private long numberOfUsers = -1;
    private List<String> tenantIds;

}
