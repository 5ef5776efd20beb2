/*
 * Exposes role management as a remote API. Every public method is guarded by a Spring Security
 * permission and delegates to RoleService, RoleDataMiningService or UsersService. Reads map role
 * entities or mining DTOs into RoleBasicInfoDto or RolePermissionDto, usually sorted by name, and
 * in multitenancy mode adjust role names for the calling tenant. Writes copy the incoming DTO into
 * a request object, using fillData for create and update. Each remote method wraps any Throwable
 * from its body in a RoleManagementException, so callers see one checked exception type.
 */
package com.company.product.services.security.role.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.userrole.role.RoleManagement;
import com.company.product.api.services.userrole.role.RoleManagementException;
import com.company.product.api.services.userrole.role.call.RoleListFilterRequest;
import com.company.product.api.services.userrole.role.call.RoleListRequest;
import com.company.product.api.services.userrole.role.dto.RoleBasicInfoDto;
import com.company.product.api.services.userrole.role.dto.RoleDetailDto;
import com.company.product.api.services.userrole.role.dto.RoleDto;
import com.company.product.api.services.userrole.role.dto.RoleInfoForActionDto;
import com.company.product.api.services.userrole.role.dto.RolePermissionDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.security.UserRoleUtils;
import com.company.product.services.security.role.core.RoleService;
import com.company.product.services.security.role.core.call.CloneRoleRequest;
import com.company.product.services.security.role.core.call.CreateRoleRequest;
import com.company.product.services.security.role.core.call.DeleteRoleRequest;
import com.company.product.services.security.role.core.call.SaveRoleRequest;
import com.company.product.services.security.role.core.call.UpdateRoleRequest;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.security.role.mining.RoleDataMiningService;
import com.company.product.services.security.role.mining.call.GetRoleListRequest;
import com.company.product.services.security.role.mining.call.GetRoleListResponse;
import com.company.product.services.security.role.mining.dto.RoleBasicDto;
import com.company.product.services.security.user.core.UsersService;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.ValidationUtils;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Spring singleton registered as the RemotingApiAction for RoleManagement; its fields are injected
 * once and then only read, so concurrent calls share no mutable state.
 */
@Service
@RemotingApiAction(RoleManagement.class)
public class RoleFacade implements RoleManagement {

    @Autowired
    private RoleService roleService;

    @Autowired
    private UsersService usersService;

    @Autowired
    private RoleDataMiningService roleDataMiningService;

    /**
     * Used here only through getByUuid to load the Tenant that is passed to
     * UserRoleUtils.processSameRoleName.
     */
    @Autowired
    private GenericResolver gr;

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_VIEW_USER_MANAGEMENT"})
    public RolePermissionDto getRolePermission(final Long id) throws RoleManagementException {
        try {
            // Reuses the same mapper as getRoleByType, so both endpoints return identically shaped
            // RolePermissionDto objects.
            return roleService.getRoleInfo(id, toRolePermissionFunction);
        } catch (Throwable t) {
            // Catching Throwable also wraps Errors and runtime exceptions, such as an unknown id,
            // so nothing leaves this method except RoleManagementException.
            throw new RoleManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_VIEW_USER_MANAGEMENT"})
    public RoleDetailDto getRole(Long id) throws RoleManagementException {
        try {
            return roleService.getRole(id);
        } catch (Throwable t) {
            throw new RoleManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_VIEW_USER_MANAGEMENT"})
    public List<RoleBasicInfoDto> getRoles(String tid, ApiConstants.TENANT_TYPE tenantType, boolean ignoreSomeBuiltinRole) throws RoleManagementException {
        try {
            // The flag is passed through unchanged; which built-in roles it drops is decided by
            // RoleService.
            List<Role> roles = roleService.getRolesByTenant(tid, tenantType, ignoreSomeBuiltinRole);
            // Null entries are dropped before mapping, because the mapper calls getters on each
            // item. The sort compares names directly, so a role whose name is null makes the
            // comparator throw, and the catch below reports it as RoleManagementException.
            final List<RoleBasicInfoDto> collect = roles.stream().filter(Objects::nonNull).map(item -> new RoleBasicInfoDto()
                            .setTenantType(DtoHelperService.convertTo(ApiConstants.TENANT_TYPE.class, item.getTenantType()))
                            .setId(item.getId())
                            .setAdministrator(item.getAdministrator())
                            .setDisabled(item.getDisabledByUnsupportedLicense())
                            .setName(item.getName())
                            .setType(DtoHelperService.convertTo(ApiConstants.ROLE_TYPE.class, item.getType()))
                            .setActiveDirectConnect(item.isActiveDirectConnect()))
                    .sorted(Comparator.comparing(RoleBasicInfoDto::getName)).collect(Collectors.toList());

            // Runs after sorting, so processSameRoleName receives the list already ordered by raw
            // name, together with the tenant resolved from tid.
            if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
                UserRoleUtils.processSameRoleName(collect, gr.getByUuid(Tenant.class, tid), MultitenancyInfoService.isMasterTenant());
            }

            return collect;
        } catch (Throwable t) {
            throw new RoleManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_VIEW_USER_MANAGEMENT"})
    public List<RoleBasicInfoDto> getRolesForUserFilter() throws RoleManagementException {
        try {
            // A master tenant passes null so the mining query is not limited to one tenant; any
            // other caller is limited to its own tenant identifier.
            String tenantUuid = !MultitenancyInfoService.isMasterTenant() ? MultitenancyInfoService.getTenantIdentifier() : null;
            List<RoleBasicDto> roles = roleDataMiningService.listRolesForUserFilter(tenantUuid);
            // Names are rebuilt with getRoleName only for a master tenant in multitenancy mode.
            // The sort then uses these rebuilt names, so the order follows the displayed text
            // rather than the stored name.
            final List<RoleBasicInfoDto> collect = roles.stream().map(item -> new RoleBasicInfoDto()
                            .setTenantType(DtoHelperService.convertTo(ApiConstants.TENANT_TYPE.class, item.getTenantType()))
                            .setId(item.getId())
                            .setName(MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant() ?
                                    UserRoleUtils.getRoleName(item.getName(), MultitenancyInfoService.isMasterTenant(), item.getTenantType(), item.getTenantName()) : item.getName()))
                    .sorted(Comparator.comparing(RoleBasicInfoDto::getName)).collect(Collectors.toList());

            // The name adjustments are exclusive: master callers got getRoleName per item above,
            // and only non-master callers reach processSameRoleName here. The tenant lookup uses
            // tenantUuid, which is non-null on this path.
            if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
                if (!MultitenancyInfoService.isMasterTenant()) {
                    UserRoleUtils.processSameRoleName(collect, gr.getByUuid(Tenant.class, tenantUuid), MultitenancyInfoService.isMasterTenant());
                }
            }

            return collect;
        } catch (Throwable t) {
            throw new RoleManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_VIEW_USER_MANAGEMENT"})
    public ListResponse<RoleBasicInfoDto> listRoles(RoleListRequest request) throws RoleManagementException {
        try {
            // Builds paging, sorting and filter criteria from the UI request; the mining service
            // returns one page plus a total.
            GetRoleListRequest cri = createGetRoleListRequest(request, MultitenancyInfoService.isMasterTenant());

            GetRoleListResponse roleList = roleDataMiningService.listRoles(cri);
            List<RoleBasicDto> roles = roleList.getData();
            // Unlike getRoles, nothing is filtered or sorted here; the order is whatever the
            // mining service returned for the requested sort column.
            List<RoleBasicInfoDto> collect = roles.stream()
                    .map(role ->
                            new RoleBasicInfoDto()
                                    .setId(role.getId())
                                    .setName(MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant() ?
                                            UserRoleUtils.getRoleName(role.getName(), MultitenancyInfoService.isMasterTenant(), role.getTenantType(), role.getTenantName()) : role.getName())
                                    .setNumberUsers(role.getNumberUsers() != null ? role.getNumberUsers().intValue() : 0)
                                    .setTenantType(DtoHelperService.convertTo(ApiConstants.TENANT_TYPE.class, role.getTenantType()))
                                    .setAdministrator(role.getAdministrator())
                                    .setType(DtoHelperService.convertTo(ApiConstants.ROLE_TYPE.class, role.getType()))
                                    .setDisabled(role.getDisabledByUnsupportedLicense())
                                    .setTenantName(role.getTenantName())
                                    .setTenantId(role.getTenantId())
                                    .setTenantUuid(role.getTenantUuid())
                                    .setActiveDirectConnect(role.getActiveDirectConnect()))
                    .collect(Collectors.toList());

            // The total comes from the mining response, not from collect.size(), so it can exceed
            // the number of rows in this page.
            return new ListResponse(collect, roleList.getTotal());
        } catch (Throwable t) {
            throw new RoleManagementException(t);
        }
    }

    private GetRoleListRequest createGetRoleListRequest(RoleListRequest request, Boolean isMasterTenant) {
        GetRoleListRequest cri = new GetRoleListRequest();
        // Recomputed from MultitenancyInfoService: null for the master tenant, otherwise the
        // caller's own tenant identifier, which listRolesForUserFilter uses the same way.
        String tid = !MultitenancyInfoService.isMasterTenant() ? MultitenancyInfoService.getTenantIdentifier() : null;

        // Boolean.TRUE.equals treats a null sortAsc as false, so a filter without a direction
        // sorts descending instead of throwing on unboxing.
        cri.setSortAsc(Boolean.TRUE.equals(request.getFilter().getSortAsc()))
                .setSortColumnName(request.getFilter().getSort())
                .setStart(request.getFilter().getStart())
                .setCount(request.getFilter().getCount());

        // These fields are always copied, even when the request has no such criterion, so the
        // mining service must treat null values as no filter.
        cri.setTid(tid);
        cri.setRoleName(request.getStringValue("role"));
        cri.setNumberUserFrom(request.getNumberUserFrom());
        cri.setNumberUserTo(request.getNumberUserTo());
        cri.setTids(request.getListStringValue("tenant"));

        // The optional criteria below are set only when present, so absent ones keep the defaults
        // of GetRoleListRequest.
        if (request.containsCriterion("search_name")) {
            cri.setName(request.getStringValue("search_name"));
        }
        if (request.containsCriterion("number_users")) {
            // getIntValue is called only after containsCriterion confirms the key, so an absent
            // number_users never reaches the int conversion.
            cri.setNumberOfUsers(request.getIntValue("number_users"));
        }
        if (request.containsCriterion("search_tenant")) {
            // The free-text tenant criterion is converted to the TENANT_TYPE enum before it
            // reaches the mining query.
            cri.setTenantType(DtoHelperService.convertTo(ApiConstants.TENANT_TYPE.class, request.getStringValue("search_tenant")));
        }
        if (request.containsCriterion("search_tenantName")) {
            cri.setTenantName(request.getStringValue("search_tenantName"));
        }
        return cri;
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_VIEW_USER_MANAGEMENT"})
    @Licensed(property = LicensingConstants.PROPERTY.AUTH_ALLOW_ADVANCED_USERS_ROLES, value = true)
    public boolean isRoleNameExistedBefore(Long id, String name, String tenantUuid) throws RoleManagementException {
        try {
            // Takes the id, name and tenant so RoleService can decide whether the name clashes
            // with another role in that tenant; the id lets a role keep its own name on rename.
            return roleService.isRoleNameExistedBefore(id, name, tenantUuid);
        } catch (Throwable t) {
            throw new RoleManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_USER_MANAGEMENT"})
    @Licensed(property = LicensingConstants.PROPERTY.AUTH_ALLOW_ADVANCED_USERS_ROLES, value = true)
    public Long createRole(RoleDto instance) throws RoleManagementException {
        try {
            CreateRoleRequest request = new CreateRoleRequest();
            // Common fields are copied first, then creation is delegated; the returned Long is the
            // id assigned by RoleService.
            fillData(instance, request);
            return roleService.create(request);
        } catch (Throwable t) {
            throw new RoleManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_USER_MANAGEMENT"})
    @Licensed(property = LicensingConstants.PROPERTY.AUTH_ALLOW_ADVANCED_USERS_ROLES, value = true)
    public void updateRole(RoleDto instance) throws RoleManagementException {
        try {
            UpdateRoleRequest request = new UpdateRoleRequest();
            fillData(instance, request);
            // Beyond the shared fields, an update carries the role id and the permissionsChanged
            // flag, so RoleService knows whether permissions were edited.
            request.setId(instance.getId())
                    .setPermissionsChanged(instance.isPermissionsChanged());
            roleService.update(request);
        } catch (Throwable t) {
            throw new RoleManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_USER_MANAGEMENT"})
    @Licensed(property = LicensingConstants.PROPERTY.AUTH_ALLOW_ADVANCED_USERS_ROLES, value = true)
    public void cloneRole(Long roleId, String roleName) throws RoleManagementException {
        try {
            // Only the source id and the new name are sent; copying permissions and other data is
            // left to RoleService.
            roleService.cloneRole(new CloneRoleRequest().setId(roleId).setRoleName(roleName));
        } catch (Throwable t) {
            throw new RoleManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_VIEW_USER_MANAGEMENT"})
    public RoleInfoForActionDto getRoleInfoAction(RoleBasicInfoDto role) throws RoleManagementException {
        try {
            // Passes the tenant UUID and tenant type along with the id so RoleService can look up
            // references to the role within that tenant.
            return roleService.getReferenceToRole(role.getId(), role.getTenantUuid(), role.getTenantType());
        } catch (Throwable t) {
            throw new RoleManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_USER_MANAGEMENT"})
    public void deleteRole(Long newRoleId, Long oldRoleId) throws RoleManagementException {
        try {
            // The signature takes newRoleId first and oldRoleId second; the request sets both by
            // name, so callers must keep the argument order of the interface.
            roleService.deleteRole(new DeleteRoleRequest().setOldRoleId(oldRoleId).setNewRoleId(newRoleId));
        } catch (Throwable t) {
            throw new RoleManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_VIEW_USER_MANAGEMENT"})
    public List<RoleBasicInfoDto> getRolesWithPermissionFilter(RoleListFilterRequest request) throws RoleManagementException {
        // Validation runs outside the try, so an invalid roleId surfaces as the exception from
        // ValidationUtils rather than as RoleManagementException.
        ValidationUtils.assertValidId(request.getRoleId(), "common.error.valid.id", new Object[]{"request.roleId"});
        try {
            // Built-in roles are skipped only in multitenancy mode and only when the requested
            // tenant type is MASTER; for any other tenant type the flag is false.
            boolean ignoreSomeBuiltinRole = MultitenancyInfoService.isMultitenancyModeEnabled() && ApiConstants.TENANT_TYPE.MASTER == request.getTenantType();
            List<Role> roles = roleService.getRolesByTenant(request.getTid(), request.getTenantType(), ignoreSomeBuiltinRole);
            // Excludes the role named by request.getRoleId() itself, so the list offers only other
            // roles of the same tenant, sorted by name.
            List<RoleBasicInfoDto> collect = roles.stream().filter(r -> r != null && !r.getId().equals(request.getRoleId())).map(item ->
                            new RoleBasicInfoDto()
                                    .setTenantType(DtoHelperService.convertTo(ApiConstants.TENANT_TYPE.class, item.getTenantType()))
                                    .setId(item.getId())
                                    .setName(item.getName())
                                    .setType(DtoHelperService.convertTo(ApiConstants.ROLE_TYPE.class, item.getType())))
                    .sorted(Comparator.comparing(RoleBasicInfoDto::getName)).collect(Collectors.toList());
            // Same tenant-specific name handling as getRoles, using the tenant resolved from
            // request.getTid().
            if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
                UserRoleUtils.processSameRoleName(collect, gr.getByUuid(Tenant.class, request.getTid()), MultitenancyInfoService.isMasterTenant());
            }

            return collect;
        } catch (Throwable t) {
            throw new RoleManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_USER_MANAGEMENT"})
    @Licensed(property = LicensingConstants.PROPERTY.AUTH_ALLOW_ADVANCED_USERS_ROLES, value = true)
    public void changeNewRoleForUsers(Long oldRoleId, Long newRoleId) throws RoleManagementException {
        try {
            // Argument order here is old then new, the reverse of deleteRole's parameters.
            roleService.changeNewRoleForUsers(oldRoleId, newRoleId);
        } catch (Throwable t) {
            throw new RoleManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_USER_MANAGEMENT"})
    public long getNumberUsersLogged(Long roleId) throws RoleManagementException {
        try {
            // The count comes from UsersService and is returned as a primitive long.
            return usersService.getNumberUsersLogged(roleId);
        } catch (Throwable t) {
            throw new RoleManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured({"PERMISSION_MANAGE_USER_MANAGEMENT"})
    public List<RolePermissionDto> getRoleByType(ApiConstants.ROLE_TYPE type) throws RoleManagementException {
        try {
            // The API enum is converted to the entity's Role.TYPE before the query, and each
            // result is mapped with toRolePermissionFunction.
            return roleService.getRolesByType(DtoHelperService.convertTo(Role.TYPE.class, type), toRolePermissionFunction);
        } catch (Throwable t) {
            throw new RoleManagementException(t);
        }
    }

    /**
     * Shared by createRole and updateRole through their common SaveRoleRequest type, so a field
     * added here reaches both operations.
     */
    private void fillData(RoleDto instance, SaveRoleRequest request) {
        request.setName(instance.getName())
                .setDescription(instance.getDescription())
                .setTenantUuid(instance.getTenantUuid())
                .setPermissions(instance.getPermissions());
        // masterTenant is set only when a tenant UUID is given; with a null UUID the request keeps
        // its own default.
        if (instance.getTenantUuid() != null) {
            request.setMasterTenant(MultitenancyInfoService.isMasterTenant(instance.getTenantUuid()));
        }
    }

    /**
     * Shared mapper from Role to RolePermissionDto; the permissions collection is copied into a
     * String array, so an empty collection yields a zero-length array.
     */
    private final Function<Role, RolePermissionDto> toRolePermissionFunction = (item) -> new RolePermissionDto()
            .setId(item.getId())
            .setName(item.getName())
            .setPermissions(item.getPermissions().toArray(new String[0]))
            .setRoleType(DtoHelperService.convertTo(ApiConstants.ROLE_TYPE.class, item.getType()))
            .setTenantType(DtoHelperService.convertTo(ApiConstants.TENANT_TYPE.class, item.getTenantType()));

}
