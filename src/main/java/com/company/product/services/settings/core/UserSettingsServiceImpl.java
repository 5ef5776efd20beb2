/*
 * Settings service for the current account. AbstractSettingsService does the work, and this class
 * picks the defaults map and resolves the owner on each call.
 */
package com.company.product.services.settings.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.user.model.User;

import org.springframework.stereotype.Service;

/**
 * The settings of the current user, with the defaults of
 * {@link SettingsConstants#defaultUserSettingsMap}. Without a user account they are the settings
 * stored without an owner.
 */
@Service("UserSettingsService")
public class UserSettingsServiceImpl extends AbstractSettingsService {

    public UserSettingsServiceImpl() {
        setDefaultSettingsMap(SettingsConstants.defaultUserSettingsMap);
    }

    @Override
    protected User getOwnerParameter() {
        Long userId = BasicAccountInfo.createCurrent().getUserId();
        // A missing, zero or negative user id gives no owner. Otherwise the result of gr.get for
        // User and that id becomes the owner.
        return userId == null || userId <= 0 ? null : gr.get(User.class, userId);
    }
}
