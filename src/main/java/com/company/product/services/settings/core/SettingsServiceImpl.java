/*
 * System settings service. AbstractSettingsService does the work, and this class only fixes the
 * defaults map and the owner.
 */
package com.company.product.services.settings.core;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;

import org.springframework.stereotype.Service;

/**
 * The system settings: stored without an owner, with the defaults of
 * {@link SettingsConstants#defaultSettingsMap}.
 */
@Service("SettingsService")
public class SettingsServiceImpl extends AbstractSettingsService implements TenantLifecycleAware {

    public SettingsServiceImpl() {
        setDefaultSettingsMap(SettingsConstants.defaultSettingsMap);
    }

    /**
     * A null owner selects the settings stored without an owner.
     */
    @Override
    protected User getOwnerParameter() {
        return null;
    }
}
