/*
 * Input shared by validateTenantInfo and save. remoteTenant is a primitive flag that reads false
 * when unset, and the draft id and session uuid are plain fields that start null.
 */
package com.company.product.api.services.multitenancy.call;

import com.company.product.api.services.multitenancy.dto.TenantInfoDto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A tenant to create or update, with what is assigned to it.
 */
@Data
@Accessors(chain = true)
public class SaveTenantInfoRequest {

    private TenantInfoDto tenantInfoDto;

    private boolean remoteTenant;

    /**
     * Id of the draft that holds a new tenant's assignments while it is validated.
     */
    private Long tenantDraftId;

    private String sessionUuid;
}
