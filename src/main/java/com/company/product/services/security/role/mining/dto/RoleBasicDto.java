/*
 * Receives role list rows by property name from Hibernate's alias-to-bean transformer, so field
 * names must match the query aliases; numberUsers stays null for rows from getRolesForUserFilter,
 * which does not project it.
 */
package com.company.product.services.security.role.mining.dto;

import com.company.product.services.security.role.core.model.Role;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RoleBasicDto {
    private Long id;
    private String name;
    private Long numberUsers;
    private String tenantName;
    private Role.TENANT_TYPE tenantType;
    private Role.TYPE type;
    private Boolean isAdministrator;
    private String tenantUuid;
    private Long tenantId;
    private Boolean isDisabledByUnsupportedLicense;
    private Boolean isActiveDirectConnect;


    /**
     * Accessor named without the is prefix, alongside the Lombok-generated getter for the same
     * field.
     */
    public Boolean getAdministrator() {
        return isAdministrator;
    }

    public Boolean getDisabledByUnsupportedLicense() {
        return isDisabledByUnsupportedLicense;
    }

    /**
     * True only when isAdministrator is TRUE; null counts as false.
     */
    public boolean isPreventModification(){
        return Boolean.TRUE.equals(isAdministrator);
    }

    public Boolean getActiveDirectConnect() {
        return isActiveDirectConnect;
    }
}
