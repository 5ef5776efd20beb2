/*
 * Issues sequence numbers per type, backed by persisted settings. Each call reads the stored next
 * value and writes it back increased by one.
 */
package com.company.product.services.util.identity;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Hands out increasing numbers per resource type (e.g. for proposed user names). The next number
 * of each type is kept as the setting "system.identity.next.<type>", so numbers are not handed out
 * twice across restarts.
 */
@Service
public class IdentityService {

    private static final String SETTING_PREFIX = "system.identity.next.";

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * The next number of the type, starting at 1; the stored one is increased by one.
     */
    public synchronized Long getNextAndIncrease(ResourceConstants.TYPE type) throws SettingServiceException {
        // Locale.ROOT keeps the lowercased type name the same under any default locale; a type
        // named FOO maps to system.identity.next.foo.
        String key = SETTING_PREFIX + type.name().toLowerCase(Locale.ROOT);
        Long next = settingsService.getLongValue(key, 1L);
        // The read and the write both run inside this synchronized method, so two threads using
        // this bean never get the same number. For example, a stored 5 is returned and 6 is
        // stored.
        settingsService.setValueSilent(key, String.valueOf(next + 1));
        return next;
    }
}
