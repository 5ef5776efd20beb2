/*
 * Event carrying a setting's name with its old and new values. The constructor builds the
 * localized title and text and passes both values through describe, so a subclass can change how
 * they appear.
 */
package com.company.product.services.settings.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Raised after a setting was saved with a new value.
 */
@EventObject(id = "setting.changed", uuid = "5E1A7C0B2D6F4B7E9C3A8D1F0B2E4C6A", isTransient = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class SettingChangedEvent extends AbstractEvent {

    private final String name;
    private final String oldValue;
    private final String newValue;

    public SettingChangedEvent(String name, String oldValue, String newValue) {
        this.name = name;
        this.oldValue = oldValue;
        this.newValue = newValue;
        setL7Title("event.setting.changed.title", name);
        // describe runs inside the constructor, so an override runs before the subclass's own
        // fields are set.
        setL7Description("event.setting.changed.text", name, describe(oldValue), describe(newValue));
    }

    /**
     * How a value appears in the event text.
     */
    protected String describe(String value) {
        return value;
    }

    public String getName() {
        return name;
    }

    public String getOldValue() {
        return oldValue;
    }

    public String getNewValue() {
        return newValue;
    }

    /**
     * True when this is the change of the named setting.
     */
    public boolean is(String settingName) {
        // A null name never matches, even a null settingName.
        return name != null && name.equals(settingName);
    }
}
