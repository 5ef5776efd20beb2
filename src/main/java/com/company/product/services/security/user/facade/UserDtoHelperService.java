/*
 * Builds the tenant's user list for the tenant editor, together with its count. Both use
 * tenantUsersFilter, so they select the same users. getTenantUsers loads User entities through
 * GenericResolver and maps each with toDto. toDto copies the tenant's uuid, id, name and remote
 * flag into every row from the argument, not from the user. Role and two-factor details are added
 * only when the user has them.
 */
package com.company.product.services.security.user.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.userrole.twofa.dto.TwoFaInfoDto;
import com.company.product.api.services.userrole.user.dto.UserDto;
import com.company.product.services.authentication.user.model.TwoFaInfo;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.security.role.core.model.Role;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.company.product.services.core.facade.DtoHelperService.convertTo;

/**
 * The users of a tenant as the tenant editor shows them: every user of the tenant that is not
 * deleted, system users left out.
 */
@Service
public class UserDtoHelperService {

    @Autowired
    private GenericResolver gr;

    @Transactional(readOnly = true)
    public List<UserDto> getTenantUsers(Tenant tenant) {
        List<User> users = gr.getList(User.class, tenantUsersFilter(tenant)).getList();
        // Presized to the number of loaded users, since exactly one DTO is added per user.
        List<UserDto> dtos = new ArrayList<>(users.size());
        for (User user : users) {
            dtos.add(toDto(user, tenant));
        }
        return dtos;
    }

    @Transactional(readOnly = true)
    public int getTenantUserCount(Tenant tenant) {
        // Counts with the same filter instead of loading the entities.
        return gr.getInstanceCount(User.class, tenantUsersFilter(tenant));
    }

    /**
     * A new filter is built on each call. The tenant is compared with EQ; the deleted state and
     * the system type are excluded with NEQ.
     */
    private static Filter tenantUsersFilter(Tenant tenant) {
        List<FilterCriterion> criteria = new ArrayList<>();
        criteria.add(FilterCriterion.create(User.TENANT_FIELD, FilterCriterion.TYPE.EQ, tenant));
        criteria.add(FilterCriterion.create(User.STATE_FIELD, FilterCriterion.TYPE.NEQ, User.STATE.DELETED));
        criteria.add(FilterCriterion.create(User.TYPE_FIELD, FilterCriterion.TYPE.NEQ, User.TYPE.SYSTEM));
        return Filter.create(criteria);
    }

    private static UserDto toDto(User user, Tenant tenant) {
        // The outer name comes from getFullName and the username from getLogin.
        UserDto dto = new UserDto()
                .setId(user.getId())
                .setUsername(user.getLogin())
                .setName(user.getFullName())
                .setAdministrator(Boolean.TRUE.equals(user.getAdministrator()))
                .setUserType(convertTo(ApiConstants.USER_TYPE.class, user.getType()))
                .setDescription(user.getDescription())
                .setEmail(user.getEmail())
                .setTenantUuid(tenant.getUuid())
                .setTenantId(tenant.getId())
                .setTenantName(tenant.getName())
                .setRemoteTenantUser(tenant.isRemoteTenant());
        Role role = user.getRole();
        // Without a role, the DTO's role id, name and type stay unset.
        if (role != null) {
            dto.setRoleId(role.getId())
                    .setRoleName(role.getName())
                    .setRoleType(convertTo(ApiConstants.ROLE_TYPE.class, role.getType()));
        }
        TwoFaInfo twoFaInfo = user.getTwoFaInfo();
        // The nested two-factor DTO repeats the user's id, type and email, but takes its name from
        // getName rather than getFullName.
        if (twoFaInfo != null) {
            dto.setTwoFaInfo(new TwoFaInfoDto()
                    .setId(user.getId())
                    .setName(user.getName())
                    .setUserType(convertTo(ApiConstants.USER_TYPE.class, user.getType()))
                    .setEmail(user.getEmail())
                    .setAlternativeEmail(user.getAlternativeEmail())
                    .setEnabled(twoFaInfo.isEnabled())
                    .setConfigured(twoFaInfo.isTwoFaConfigured())
                    .setMethodType(convertTo(ApiConstants.TWO_FA_METHOD_TYPE.class, twoFaInfo.getMethodType()))
                    .setEmailStatus(convertTo(ApiConstants.TWO_FA_EMAIL_STATUS.class, twoFaInfo.getEmailStatus())));
        }
        return dto;
    }
}
