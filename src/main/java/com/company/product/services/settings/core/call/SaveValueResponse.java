/*
 * Immutable record of one setting save: the key, the old and new values, and two flags. It is set
 * once through the constructor and only read afterwards.
 */
package com.company.product.services.settings.core.call;

/**
 * The result of saving one setting. saved is false when the value did not change.
 */
public class SaveValueResponse {

    private final String key;
    private final boolean saved;
    /**
     * Set by the creator. This class hides nothing when it is true, and both values are returned
     * as given.
     */
    private final boolean sensitive;
    private final String newValue;
    private final String oldValue;

    public SaveValueResponse(String key, boolean saved, boolean sensitive, String newValue, String oldValue) {
        this.key = key;
        this.saved = saved;
        this.sensitive = sensitive;
        this.newValue = newValue;
        this.oldValue = oldValue;
    }

    public String getKey() {
        return key;
    }

    public boolean isSaved() {
        return saved;
    }

    public boolean isSensitive() {
        return sensitive;
    }

    public String getNewValue() {
        return newValue;
    }

    public String getOldValue() {
        return oldValue;
    }
}
