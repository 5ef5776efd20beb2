/*
 * Gathers the tenant, its inventory, related transporters, repositories and users, plus session,
 * draft and locking context, for a tenant discovery that extends the asynchronous request base.
 * Lombok generates getters and chained setters that return this, so callers can build the request
 * fluently.
 */
package com.company.product.services.multitenancy.core.call;

import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.multitenancy.dto.TenantInventoryDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.api.services.userrole.user.dto.UserDto;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.lock.model.LockContainer;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
public class DiscoverTenantRequest extends AsyncSupportedRequest {
    private Tenant tenant;
    private String sessionUuid;
    private TenantInventoryDto inventory;
    private List<TransporterHostDto> transporters;
    private List<BackupRepositoryDto> repositories;
    private List<UserDto> users;
    /**
     * A boxed Long, so it stays null when no draft id is set.
     */
    private Long tenantDraftId;
    private boolean remoteTenant;
    private LockContainer lockRepository;
}
