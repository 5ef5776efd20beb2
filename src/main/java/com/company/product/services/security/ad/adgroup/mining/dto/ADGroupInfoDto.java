/*
 * Flat view of one AD group: its own ID, name, state and user count beside its role, tenant,
 * domain state and role license flag, as mutable Lombok properties whose setters return this for
 * chaining.
 */
package com.company.product.services.security.ad.adgroup.mining.dto;

import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.role.core.model.Role;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ADGroupInfoDto {

    private Long id;
    private String name;
    private ADGroup.STATE state;
    private Long numberUsers;
    private Long roleId;
    private String roleName;
    private String roleTenantName;
    private Role.TENANT_TYPE roleTenantType;
    private String tenantUuid;
    private Long tenantId;
    private String tenantName;
    private ADDomain.STATE adDomainState;
    /**
     * Boxed Boolean, so it stays null unless set.
     */
    private Boolean isRoleDisabledByUnsupportedLicense;

}
