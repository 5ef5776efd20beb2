/*
 * Schedules the permanent removal of deleted users and groups. tenantEnable registers the periodic
 * task only when the master tenant is enabled, tied to the removal frequency setting. Each tick's
 * runPeriodicDiscovery then builds a fresh request and passes it to UsersService.
 */
package com.company.product.services.security.user.core;

import com.company.product.services.core.service.AbstractPeriodicUpdateService;
import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.security.user.core.call.RemoveDeletedUsersGroupsRequest;
import com.company.product.services.settings.core.SettingsConstants;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Removes for good the users, AD groups and AD domains marked deleted, as often as the removal
 * frequency setting asks. They are kept in the master tenant, so only its tick runs the removal.
 */
@Service
public class RemoveDeleteUsersGroupsEventHandlingService extends AbstractPeriodicUpdateService implements TenantLifecycleAware {

    @Autowired
    private UsersService usersService;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        if (request.isMasterTenant()) {
            // The localized task name and the frequency key go to the base class, which owns the
            // timing.
            setupPeriodicUpdates(Lang.get("services.user.group.task.periodic.remove.deleted.items"), SettingsConstants.SYSTEM_DELETED_USERS_GROUPS_REMOVE_FREQ);
        }
    }

    @Override
    protected String getActionName() {
        return Lang.get("autoupdate.scheduled.remove.deleted.users.groups.action.name");
    }

    @Override
    protected void runPeriodicDiscovery() throws GenericServiceException {
        // The check is repeated at run time, so a tick in another tenant's context does nothing.
        if (MultitenancyInfoService.isMasterTenant()) {
            RemoveDeletedUsersGroupsRequest request = new RemoveDeletedUsersGroupsRequest();
            // Set to run synchronously, so the removal runs within this tick's call instead of
            // being queued.
            request.setAsync(false);
            usersService.removeDeletedUsersGroups(request);
        }
    }
}
