/*
 * Reads, creates, updates, clones and deletes roles for a Spring application, with every public
 * method marked @RunAsMasterTenant and every failure rethrown wrapped in RoleServiceException.
 * create and update first call isRoleNameExistedBefore and only then hand the request to
 * ManageRoleOperation. Deleting a role first moves its users and AD groups to a replacement role.
 * Tenant-scoped role queries share createFilter, which turns an API tenant type into a filter
 * criterion. getRole also reports how many live users and AD groups point at a role and whether
 * they come from more than one tenant.
 */
package com.company.product.services.security.role.core;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.userrole.role.dto.RoleDetailDto;
import com.company.product.api.services.userrole.role.dto.RoleInfoForActionDto;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.role.core.call.CloneRoleRequest;
import com.company.product.services.security.role.core.call.CreateRoleRequest;
import com.company.product.services.security.role.core.call.DeleteRoleRequest;
import com.company.product.services.security.role.core.call.UpdateRoleRequest;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.security.role.core.operation.ManageRoleOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RoleService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private ManageRoleOperation manageRoleOperation;

    @RunAsMasterTenant
    public <T> T getRoleInfo(Long id, Function<Role, T> function) throws RoleServiceException {
        try {
            Role role = gr.get(Role.class, id);
            return function.apply(role);
        } catch (Throwable t) {
            throw new RoleServiceException(t);
        }
    }

    @RunAsMasterTenant
    public <T> List<T> getRolesByType(Role.TYPE type, Function<Role, T> function) throws RoleServiceException {
        try {
            List<Role> lists = gr.getMultipleByAttribute(Role.class, null, new Object[]{"type", type});

            return lists.stream().map(item -> {
                return function.apply(item);
            }).collect(Collectors.toList());

        } catch (Throwable t) {
            throw new RoleServiceException(t);
        }
    }

    @RunAsMasterTenant
    public RoleDetailDto getRole(Long id) throws RoleServiceException {
        try {
            Role role = gr.get(Role.class, id);
            // Boolean.TRUE.equals maps a null administrator flag to false.
            RoleDetailDto dto = new RoleDetailDto()
                    .setId(role.getId())
                    .setName(role.getName())
                    .setTenantType(DtoHelperService.convertTo(ApiConstants.TENANT_TYPE.class, role.getTenantType()))
                    .setDescription(role.getDescription())
                    .setAdministrator(Boolean.TRUE.equals(role.getAdministrator()))
                    .setPermissions(role.getPermissions().toArray(new String[]{}));

            // A role bound to a tenant reports that tenant's uuid and name. A MASTER-type role
            // with no tenant gets "0", the same master marker that fromDifferentTenants uses. Any
            // other role leaves the uuid unset.
            if(role.getTenant() != null) {
                Tenant tenant = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        return (T) gr.reattach(role.getTenant());
                    }
                });

                dto.setTenantUuid(tenant.getUuid());
                dto.setTenantName(tenant.getName());

            } else if(Role.TENANT_TYPE.MASTER == role.getTenantType()) {
                dto.setTenantUuid("0");
            }

            // These criteria lists are reused below to load the full lists, so the counts and the
            // lists always use the same conditions.
            ArrayList<FilterCriterion> criteria = new ArrayList<FilterCriterion>();
            criteria.add(FilterCriterion.create("state", FilterCriterion.TYPE.NEQ, User.STATE.DELETED));
            criteria.add(FilterCriterion.create("role", FilterCriterion.TYPE.EQ, role));
            dto.setNumberUsers(gr.getInstanceCount(User.class, Filter.create(criteria)));

            ArrayList<FilterCriterion> criteria2 = new ArrayList<FilterCriterion>();
            criteria2.add(FilterCriterion.create("state", FilterCriterion.TYPE.NEQ, ADGroup.STATE.DELETED));
            criteria2.add(FilterCriterion.create("role", FilterCriterion.TYPE.EQ, role));
            dto.setNumberADGroups(gr.getInstanceCount(ADGroup.class, Filter.create(criteria2)));

            // The user and AD group lists are loaded only for roles of tenant type ALL with more
            // than one user and AD group together.
            if ((dto.getNumberUsers() + dto.getNumberADGroups() > 1) && Role.TENANT_TYPE.ALL == role.getTenantType()) {
                // With a total of 1, such as one user and no groups, no two tenants can differ, so
                // the lists are skipped. With 2 or more, such as one user and one AD group, both
                // lists are loaded.
                List<User> users = gr.getList(User.class, Filter.create(criteria)).getList();
                List<ADGroup> adGroups = gr.getList(ADGroup.class, Filter.create(criteria2)).getList();

                // Users' and AD groups' tenants are merged into one list. Null tenants are kept
                // and count as the master tenant in fromDifferentTenants.
                List<Tenant> tenants = users.stream().map(User::getTenant).collect(Collectors.toList());
                tenants.addAll( adGroups.stream().map(ADGroup::getTenant).collect(Collectors.toList()) );

                dto.setHasReferenceFromMultiTenants( fromDifferentTenants(tenants) );
            }

            return dto;

        } catch (Throwable t) {
            throw new RoleServiceException(t);
        }
    }

    @RunAsMasterTenant
    @Transactional (readOnly = true)
    public boolean isRoleNameExistedBefore(Long id, String name, String tenantUuid) throws RoleServiceException {
        try {
            Tenant tenant = gr.getByUuid(Tenant.class, tenantUuid);
            List<Role> roles = gr.getMultipleByAttribute(Role.class, Restriction.ignoreCaseEq(), new Object[]{ "name", name });
            // Returns early when no role has the name, so no tenant filtering is done.
            if(roles.size() == 0) {
                return false;
            }
            // When the uuid resolves to a tenant, only roles bound to that same tenant can clash.
            if(tenant != null) {
                roles = roles.stream().filter(role -> tenant.equals(role.getTenant())).collect(Collectors.toList());
            }

            // In multitenancy mode, when the tenant is unknown or is the master tenant, only
            // certain role types clash: ALL-type roles when tenantUuid is null, MASTER-type roles
            // otherwise.
            if( MultitenancyInfoService.isMultitenancyModeEnabled() && (tenant == null || MultitenancyInfoService.isMasterTenant(tenantUuid)) ) {
                if(id != null) {
                    roles = roles.stream().filter(role -> !role.getId().equals(id)).collect(Collectors.toList());
                }
                return roles.stream().anyMatch(
                        role -> tenantUuid == null ? Role.TENANT_TYPE.ALL == role.getTenantType() : Role.TENANT_TYPE.MASTER == role.getTenantType());

            } else {
                // For example, if one role with id 5 is named "Admin", an update with id 5 gets
                // false, while a create with a null id gets true.
                return (id == null) ? (roles.size() > 0) : roles.stream().anyMatch(role -> !role.getId().equals(id));
            }
        } catch (Throwable t) {
            throw new RoleServiceException(t);
        }
    }

    @RunAsMasterTenant
    @Transactional (rollbackFor = Throwable.class)
    public Long create(CreateRoleRequest request) throws RoleServiceException {
        try {
            // A null id means no existing role is excluded from the name check.
            if(this.isRoleNameExistedBefore(null, request.getName(), request.getTenantUuid())) {
                throw new RoleServiceException(Lang.get("services.role.name.has.been.used"));
            }
            return manageRoleOperation.createRole(request);
        } catch (Throwable t) {
            throw new RoleServiceException(t);
        }
    }

    @RunAsMasterTenant
    @Transactional (rollbackFor = Throwable.class)
    public void update(UpdateRoleRequest request) throws RoleServiceException {
        try {
            // The role's own id is passed so that saving it under an unchanged name is not
            // reported as a clash.
            if(this.isRoleNameExistedBefore(request.getId(), request.getName(), request.getTenantUuid())) {
                throw new RoleServiceException(Lang.get("services.role.name.has.been.used"));
            }
            manageRoleOperation.updateRole(request);
        } catch (Throwable t) {
            throw new RoleServiceException(t);
        }
    }

    @RunAsMasterTenant
    @Transactional (rollbackFor = Throwable.class)
    public void cloneRole(CloneRoleRequest request) throws RoleServiceException {
        try {
            manageRoleOperation.cloneRole(request);
        } catch (Throwable t) {
            throw new RoleServiceException(t);
        }
    }

    @RunAsMasterTenant
    @Transactional (readOnly = true )
    public RoleInfoForActionDto getReferenceToRole(Long roleId, String tenantUuid, ApiConstants.TENANT_TYPE tenantType) throws RoleServiceException {
        try {
            // Each filter is a single AND criterion holding both conditions, wrapped in a
            // one-element list for Filter.create.
            FilterCriterion userFilter = new FilterCriterion()
                    .setType(FilterCriterion.TYPE.AND);

            userFilter.setCriteria(new FilterCriterion[]{
                    FilterCriterion.create("role.id", FilterCriterion.TYPE.EQ, roleId),
                    FilterCriterion.create("state", FilterCriterion.TYPE.NEQ, User.STATE.DELETED)
            });

            ArrayList<FilterCriterion> userCri = new ArrayList<>();
            userCri.add(userFilter);

            FilterCriterion groupFilter = new FilterCriterion()
                    .setType(FilterCriterion.TYPE.AND);

            groupFilter.setCriteria(new FilterCriterion[]{
                    FilterCriterion.create("role.id", FilterCriterion.TYPE.EQ, roleId),
                    FilterCriterion.create("state", FilterCriterion.TYPE.NEQ, ADGroup.STATE.DELETED)
            });

            ArrayList<FilterCriterion> groupCri = new ArrayList<>();
            groupCri.add(groupFilter);

            RoleInfoForActionDto roleInfoForActionDto = new RoleInfoForActionDto()
                    .setNumberUsers(gr.getInstanceCount(User.class, Filter.create(userCri)))
                    .setNumberADGroups(gr.getInstanceCount(ADGroup.class, Filter.create(groupCri)));

            if(tenantType == null) {
                roleInfoForActionDto.setNumberRolesInTenant(gr.getInstanceCount(Role.class));
            } else {
                ArrayList<FilterCriterion> criteria = new ArrayList<>();
                // The tenant is looked up by uuid, but createFilter uses it only in the NORMAL
                // case.
                criteria.add(createFilter( gr.getByUuid(Tenant.class, tenantUuid), tenantType) );

                roleInfoForActionDto.setNumberRolesInTenant( gr.getInstanceCount(Role.class, Filter.create(criteria)) );
            }

            return roleInfoForActionDto;

        } catch (Throwable t) {
            throw new RoleServiceException(t);
        }
    }

    @RunAsMasterTenant
    @Transactional (readOnly = true )
    public List<Role> getRolesByTenant(String tenantUuid, ApiConstants.TENANT_TYPE tenantType, boolean ignoreSomeBuiltinRole) throws RoleServiceException {
        try {
            if(tenantType == null ) {
                return gr.getAll(Role.class);
            }
            ArrayList<FilterCriterion> criteria = new ArrayList<FilterCriterion>();

            criteria.add( createFilter( gr.getByUuid(Tenant.class, tenantUuid), tenantType) );
            criteria.add(FilterCriterion.create("isDisabledByUnsupportedLicense", FilterCriterion.TYPE.NEQ, true));

            if(ignoreSomeBuiltinRole) {

                // A role passes this OR if its id is outside the four listed ids or it is not
                // built-in. A built-in role with one of those ids fails both conditions and is
                // dropped. A non-built-in role passes whatever its id.
                FilterCriterion orFilter = new FilterCriterion().setType(FilterCriterion.TYPE.OR).setCriteria(new FilterCriterion[]{
                        FilterCriterion.create("id", FilterCriterion.TYPE.NIN, Arrays.asList(
                                Role.BACKUP_OPERATOR_ROLE,
                                Role.RECOVERY_OPERATOR_ROLE,
                                Role.SELF_SERVICE_ADMIN_ROLE_ID,
                                Role.SELF_SERVICE_USER_ROLE_ID
                        )),
                        FilterCriterion.create("isBuiltin", FilterCriterion.TYPE.NEQ, true)
                });
                criteria.add(orFilter);
            }

            // REMOTE_TENANT roles are listed only when tenantUuid identifies a remote tenant.
            if(! MultitenancyInfoService.isRemoteTenant(tenantUuid)) {
                criteria.add(FilterCriterion.create("type", FilterCriterion.TYPE.NEQ, Role.TYPE.REMOTE_TENANT));
            }

            return gr.getList(Role.class, Filter.create(criteria)).getList();

        } catch (Throwable t) {
            throw new RoleServiceException(t);
        }
    }

    @RunAsMasterTenant
    @Transactional (rollbackFor = Throwable.class)
    public void deleteRole(final DeleteRoleRequest request) throws RoleServiceException {
        try {
            manageRoleOperation.assignNewRoleForUsers(request.getOldRoleId(), request.getNewRoleId());
            manageRoleOperation.assignNewRoleForADGroups(request.getOldRoleId(), request.getNewRoleId());

            manageRoleOperation.deleteRole(request.getOldRoleId());

        } catch (Throwable t) {
            throw new RoleServiceException(t);
        }
    }

    @RunAsMasterTenant
    @Transactional (rollbackFor = Throwable.class)
    public void changeNewRoleForUsers(Long oldRoleId, Long newRoleId) throws RoleServiceException {
        try {
            manageRoleOperation.assignNewRoleForUsers(oldRoleId, newRoleId);
            manageRoleOperation.assignNewRoleForADGroups(oldRoleId, newRoleId);

        } catch (Throwable t) {
            throw new RoleServiceException(t);
        }
    }

    /**
     * Maps ALL to roles of tenant type ALL, MASTER to any role not of type NORMAL, and NORMAL to
     * ALL-type roles or roles bound to the given tenant. Any other value throws
     * FeatureNotSupportedException. Callers handle a null tenantType first, because a switch on
     * null throws NullPointerException.
     */
    private FilterCriterion createFilter(Tenant tenant, ApiConstants.TENANT_TYPE tenantType) {

        FilterCriterion filterCriterion;

        switch (tenantType) {
            case ALL:
                filterCriterion = FilterCriterion.create("tenantType", FilterCriterion.TYPE.EQ, Role.TENANT_TYPE.ALL);
                break;
            case MASTER:
                filterCriterion = FilterCriterion.create("tenantType", FilterCriterion.TYPE.NEQ, Role.TENANT_TYPE.NORMAL);
                break;
            case NORMAL:
                filterCriterion = new FilterCriterion().setType(FilterCriterion.TYPE.OR).setCriteria(new FilterCriterion[]{
                        FilterCriterion.create("tenantType", FilterCriterion.TYPE.EQ, Role.TENANT_TYPE.ALL),
                        FilterCriterion.create("tenant", FilterCriterion.TYPE.EQ, tenant)
                });
                break;
            default:
                throw new FeatureNotSupportedException();
        }

        return filterCriterion;
    }

    /**
     * Returns true once two distinct tenant uuids are seen, with a null tenant counted as "0". For
     * example, a tenant plus null gives {uuid, "0"} and returns true, while the same tenant twice
     * gives one entry and returns false.
     */
    private boolean fromDifferentTenants(List<Tenant> tenants) {

        // The set never holds more than two entries, because the loop stops before adding once it
        // has two.
        Set<String> tenantUuids = new HashSet<>(2);

        for(Tenant tenant : tenants) {
            if(tenantUuids.size() > 1) {
                break;
            }
            if(tenant != null) {
                tenantUuids.add(gr.reattach(tenant).getUuid());
            } else {
                // "0" stands for the master tenant
                tenantUuids.add("0");
            }
        }

        return tenantUuids.size() > 1;
    }

}
