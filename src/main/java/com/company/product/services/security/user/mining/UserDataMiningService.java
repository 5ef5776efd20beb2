/*
 * Answers user list queries through UserDataMiningDao, in a read-only transaction switched to the
 * master tenant.
 */
package com.company.product.services.security.user.mining;

import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.security.user.mining.call.GetUserListRequest;
import com.company.product.services.security.user.mining.call.GetUserListResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Read side of the user list: users live in the master tenant's database.
 */
@Service
public class UserDataMiningService {

    @Autowired
    private UserDataMiningDao userDataMiningDao;

    @RunAsMasterTenant
    @Transactional(readOnly = true)
    public GetUserListResponse listUsers(GetUserListRequest request) {
        // Two queries with the same request: one returns the rows, the other the total for the
        // response.
        return new GetUserListResponse(userDataMiningDao.getUsersByCriteria(request),
                userDataMiningDao.countUsersByCriteria(request));
    }
}
