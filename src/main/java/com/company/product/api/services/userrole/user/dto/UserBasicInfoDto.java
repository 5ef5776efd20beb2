/*
 * Row bean inside the ListResponse returned by listUsers and getListUsers. It mixes boxed fields
 * that may be null with primitive flags that default to false.
 */
package com.company.product.api.services.userrole.user.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.userrole.twofa.dto.TwoFaInfoDto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A user in a list: its role, group, domain, tenant and whether it is disabled.
 */
@Data
@Accessors(chain = true)
public class UserBasicInfoDto {

    private Long id;

    private String name;

    private Boolean administrator;

    private ApiConstants.USER_TYPE userType;

    private boolean disabled;

    private Long roleId;

    private String roleName;

    private ApiConstants.ROLE_TYPE roleType;

    private boolean roleDisabledByUnsupportedLicense;

    private boolean roleActiveDirectConnect;

    private String adGroupName;

    private boolean groupDisabled;

    /**
     * Boxed, unlike the flags around it, so it can be null as well as true or false.
     */
    private Boolean inActiveDomain;

    private Long domainId;

    private String domainName;

    private Long tenantId;

    private String tenantUuid;

    private String tenantName;

    private boolean remoteTenantUser;

    /**
     * Nested two-factor bean, which stays null unless set because nothing here creates one.
     */
    private TwoFaInfoDto twoFaInfo;

    private String activeDcAppPassword;
}
