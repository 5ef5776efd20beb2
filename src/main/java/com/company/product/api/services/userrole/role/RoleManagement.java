/*
 * Service contract for role administration. It reads roles and permissions, lists them with paging
 * and filters, creates, updates, clones and deletes them, and moves users between roles. Every
 * method declares the checked RoleManagementException. getRoleInfoAction returns the counts that
 * refer to a role, and deleteRole and changeNewRoleForUsers both take a pair of role ids.
 */
package com.company.product.api.services.userrole.role;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.userrole.role.call.RoleListFilterRequest;
import com.company.product.api.services.userrole.role.call.RoleListRequest;
import com.company.product.api.services.userrole.role.dto.RoleBasicInfoDto;
import com.company.product.api.services.userrole.role.dto.RoleDetailDto;
import com.company.product.api.services.userrole.role.dto.RoleDto;
import com.company.product.api.services.userrole.role.dto.RoleInfoForActionDto;
import com.company.product.api.services.userrole.role.dto.RolePermissionDto;
import com.company.product.ui.api.filter.ListResponse;

import java.util.List;

/**
 * Remoting API of the RoleManagement action; RoleFacade implements it.
 */
public interface RoleManagement {

    RolePermissionDto getRolePermission(Long id) throws RoleManagementException;

    RoleDetailDto getRole(Long id) throws RoleManagementException;

    List<RoleBasicInfoDto> getRoles(String tid, ApiConstants.TENANT_TYPE tenantType, boolean ignoreSomeBuiltinRole) throws RoleManagementException;

    List<RoleBasicInfoDto> getRolesForUserFilter() throws RoleManagementException;

    ListResponse<RoleBasicInfoDto> listRoles(RoleListRequest request) throws RoleManagementException;

    boolean isRoleNameExistedBefore(Long id, String name, String tenantUuid) throws RoleManagementException;

    Long createRole(RoleDto instance) throws RoleManagementException;

    void updateRole(RoleDto instance) throws RoleManagementException;

    void cloneRole(Long roleId, String roleName) throws RoleManagementException;

    RoleInfoForActionDto getRoleInfoAction(RoleBasicInfoDto role) throws RoleManagementException;

    /**
     * Parameter order is the new role first and the old role second, the reverse of
     * changeNewRoleForUsers below.
     */
    void deleteRole(Long newRoleId, Long oldRoleId) throws RoleManagementException;

    List<RoleBasicInfoDto> getRolesWithPermissionFilter(RoleListFilterRequest request) throws RoleManagementException;

    void changeNewRoleForUsers(Long oldRoleId, Long newRoleId) throws RoleManagementException;

    long getNumberUsersLogged(Long roleId) throws RoleManagementException;

    List<RolePermissionDto> getRoleByType(ApiConstants.ROLE_TYPE type) throws RoleManagementException;
}
