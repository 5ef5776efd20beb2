/*
 * Setting change event whose text masks the values. It keeps the same name and values as its
 * parent and overrides only describe.
 */
package com.company.product.services.settings.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * The change of a password setting. Its text does not show the values.
 */
@EventObject(id = "setting.changed.sensitive", uuid = "9B3F6E2A1C4D4F8A8E7B5C0D2A6F1E3B", isTransient = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class SensitiveSettingChangedEvent extends SettingChangedEvent {

    private static final String HIDDEN = "********";

    public SensitiveSettingChangedEvent(String name, String oldValue, String newValue) {
        super(name, oldValue, newValue);
    }

    // Called from the parent constructor before this class's own instance fields are set, so it
    // uses only static state such as HIDDEN.
    @Override
    protected String describe(String value) {
        // A null value stays null, and any other value shows as the asterisks. getOldValue and
        // getNewValue still return the real values.
        return value == null ? null : HIDDEN;
    }
}
