/*
 * Answers role list queries through RoleDataMiningDao. Each call runs in a read-only transaction,
 * switched to the master tenant. listRoles runs two DAO queries with the same request, one for the
 * rows and one for the total, and pairs them in the response.
 */
package com.company.product.services.security.role.mining;

import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.security.role.mining.call.GetRoleListRequest;
import com.company.product.services.security.role.mining.call.GetRoleListResponse;
import com.company.product.services.security.role.mining.dto.RoleBasicDto;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Read side of the role lists: roles live in the master tenant's database.
 */
@Service
public class RoleDataMiningService {

    @Autowired
    private RoleDataMiningDao roleDataMiningDao;

    @RunAsMasterTenant
    @Transactional(readOnly = true)
    public GetRoleListResponse listRoles(GetRoleListRequest request) {
        return new GetRoleListResponse(roleDataMiningDao.getRoles(request), roleDataMiningDao.countRoles(request));
    }

    @RunAsMasterTenant
    @Transactional(readOnly = true)
    public List<RoleBasicDto> listRolesForUserFilter(String tenantUuid) {
        // The tenant UUID goes to the DAO unchanged, including when it is null.
        return roleDataMiningDao.getRolesForUserFilter(tenantUuid);
    }
}
