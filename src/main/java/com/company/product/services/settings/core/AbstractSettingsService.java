/*
 * Reads and writes named settings stored as Setting rows keyed by name and owner id, falling back
 * to defaults from a metadata map that also flags which keys hold passwords. Most public methods
 * resolve an owner, either passed in or supplied by the subclass through getOwnerParameter, and
 * delegate to getValueInternal or saveValueInternal, which reject any key absent from the metadata
 * map. Password values are stored as Base64 text of encrypted bytes and are decrypted on read and
 * before change detection. Writes run inside gr.writeInNew, and change events are fired afterwards
 * only for values that actually changed; setValueSilent fires none. setDefaultSettingsMap must be
 * called before any method that looks a key up.
 */
package com.company.product.services.settings.core;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.core.call.SaveValueResponse;
import com.company.product.services.settings.core.events.SensitiveSettingChangedEvent;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.settings.core.model.Setting;
import com.company.product.services.settings.core.model.SettingInfo;
import com.company.product.services.settings.core.model.SettingMetadata;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.encryption.EncryptionException;
import com.company.product.utils.hibernate.encryption.DatabaseEncryptionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Обобщенный класс сервиса для управления настройками
 */
public abstract class AbstractSettingsService implements SettingsService {
    /**
     * Хранилище данных
     */
    @Autowired
    protected GenericResolver gr;
    /**
     * Сервис для хранения событий системы
     */
    @Autowired
    protected EventService eventService;
    /**
     * Сервис для фиксации ошибок в системе
     */
    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;
    /**
     * Доступые настройки
     */
    private Map<String, SettingMetadata> defaultSettingsMap;

    /**
     * Reads one setting for the owner chosen by the subclass, in its own read-only transaction;
     * any failure, even a SettingServiceException from the lookup, comes back wrapped in a new
     * SettingServiceException.
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public String getValue(String key) throws SettingServiceException {
        try {
            return getValueInternal(key, getOwnerParameter());
        } catch (Throwable t) {
            throw new SettingServiceException(t);
        }
    }

    /**
     * Same resolution as the owner-less variant but for an explicit user; a null user reads the
     * row whose ownerId is null.
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public String getValue(User user, String key) throws SettingServiceException {
        try {
            return getValueInternal(key, user);
        } catch (Throwable t) {
            throw new SettingServiceException(t);
        }
    }

    /**
     * Returns values in the iteration order of keys, one entry per key, so a repeated key yields a
     * repeated value; an unknown key aborts the whole call.
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public List<String> getValues(Collection<String> keys) throws SettingServiceException {
        try {
            User user = getOwnerParameter();
            return getValuesInternal(user, keys);
        } catch (Throwable t) {
            throw new SettingServiceException(t);
        }

    }

    /**
     * Converts the varargs to a list and reuses the collection overload, so the owner comes from
     * getOwnerParameter.
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public List<String> getValues(String... keys) throws SettingServiceException {
        return getValues(Arrays.asList(keys));
    }

    /**
     * Unlike the other read methods, this one calls getValuesInternal directly with no try block,
     * so its exceptions are not wrapped again.
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public List<String> getValues(User user, String... keys) throws SettingServiceException {
        return getValuesInternal(user, Arrays.asList(keys));
    }

    /**
     * Builds a key-to-value map for the subclass owner; duplicate keys collapse into one entry and
     * a key whose resolved value is null maps to null.
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public Map<String, String> getValuesAsMap(Collection<String> keys) throws SettingServiceException {
        try {
            User user = getOwnerParameter();
            return getValuesInternalAsMap(user, keys);
        } catch (Throwable t) {
            throw new SettingServiceException(t);
        }
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public Map<String, String> getValuesAsMap(String... keys) throws SettingServiceException {
        return getValuesAsMap(Arrays.asList(keys));
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public Map<String, String> getValuesAsMap(User user, String... keys) throws SettingServiceException {
        return getValuesInternalAsMap(user, Arrays.asList(keys));
    }

    /**
     * A lookup failure is reported to the alerter and treated as absent. Both null and an empty
     * string give defaultValue; any other text goes through Boolean.parseBoolean, so "TRUE" gives
     * true and "yes" gives false.
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public Boolean getBooleanValue(String key, boolean defaultValue) {
        String value = null;
        try {
            value = getValue(key);
        } catch (SettingServiceException e) {
            alerter.error(e);
        }
        return value != null && !value.isEmpty() ? Boolean.parseBoolean(value) : defaultValue;
    }

    /**
     * Reads only the metadata default, never the stored row, so it needs no owner and no
     * transaction.
     */
    @Override
    public Boolean getDefaultBooleanValue(String key) throws SettingServiceException {
        SettingMetadata sm = defaultSettingsMap.get(key);

        if (sm == null) {
            throw new SettingServiceException(Lang.get("services.setting.no.setting", key));
        }
        Object value = sm.getDefaultValue();
        // A null default is passed to parseBoolean as null and yields false; a default of
        // Boolean.TRUE becomes "true" and yields true.
        return Boolean.parseBoolean(value == null ? null : String.valueOf(value));
    }

    /**
     * Only a SettingServiceException is caught; a stored text that is not a valid float makes
     * Float.valueOf throw NumberFormatException to the caller.
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public Float getFloatValue(String key, Float defaultValue) {
        String value = null;
        try {
            value = getValue(key);
        } catch (SettingServiceException e) {
            alerter.error(e);
        }
        return value != null && !value.isEmpty() ? Float.valueOf(value) : defaultValue;
    }

    /**
     * Null or empty gives defaultValue; for example a stored "42" gives 42, while "4.2" throws
     * NumberFormatException, which is not caught here.
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public Integer getIntegerValue(String key, Integer defaultValue) {
        String value = null;
        try {
            value = getValue(key);
        } catch (SettingServiceException e) {
            alerter.error(e);
        }
        return value != null && !value.isEmpty() ? Integer.valueOf(value) : defaultValue;
    }

    /**
     * Passing null as the default means a missing or empty value returns null rather than a
     * number.
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public Integer getIntegerValue(String key) {
        return getIntegerValue(key, null);
    }

    /**
     * Same rules as the integer reader, parsed with Long.valueOf.
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public Long getLongValue(String key, Long defaultValue) {
        String value = null;
        try {
            value = getValue(key);
        } catch (SettingServiceException e) {
            alerter.error(e);
        }
        return value != null && !value.isEmpty() ? Long.valueOf(value) : defaultValue;
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public Long getLongValue(String key) {
        return getLongValue(key, null);
    }

    /**
     * Unlike the numeric readers, an empty string is returned as is; only null falls back to
     * defaultValue.
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public String getStringValue(String key, String defaultValue) {
        String value = null;
        try {
            value = getValue(key);
        } catch (SettingServiceException e) {
            alerter.error(e);
        }
        return value == null ? defaultValue : value;
    }

    /**
     * The default's name is used as the string fallback, so an unset setting resolves to
     * defaultValue itself. A stored text that matches no constant of enumType makes Enum.valueOf
     * throw IllegalArgumentException.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <E extends Enum> E getEnumValue(String settingName, Enum defaultValue, Class<E> enumType) {
        String settingValue = getStringValue(settingName, defaultValue.name());
        if (settingValue == null) {
            return (E) defaultValue;
        }
        return (E) Enum.valueOf(enumType, settingValue);
    }

    /**
     * Saves one value for the subclass owner and fires a change event when the value differs from
     * what was stored.
     */
    @Override
    public void setValue(String key, String value) throws SettingServiceException {
        try {
            // A one-element array lets the lambda hand its result back, since a lambda cannot
            // assign a local variable of the enclosing method.
            SaveValueResponse[] response = new SaveValueResponse[1];

            gr.writeInNew(() -> {
                User user = getOwnerParameter();
                response[0] = saveValueInternal(key, value, user);
            });
            // The event is fired outside the lambda, so only after writeInNew has returned; if the
            // write throws, no event is sent.
            if (response[0].isSaved()) {
                fireEventAfterSave(response[0]);
            }
        } catch (Throwable t) {
            throw new SettingServiceException(t);
        }
    }

    /**
     * Runs the same save path as setValue, including encryption and change detection, but discards
     * the response so no event is ever fired.
     */
    @Override
    public void setValueSilent(String key, String value) throws SettingServiceException {
        try {
            gr.writeInNew(() -> {
                final User user = getOwnerParameter();
                saveValueInternal(key, value, user);
            });
        } catch (Throwable t) {
            throw new SettingServiceException(t);
        }
    }

    /**
     * Checks only for a stored row for the subclass owner; the key is not looked up in the
     * metadata map, so an unknown key simply gives false.
     */
    @Override
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public boolean exists(String key) throws SettingServiceException {
        try {
            User user = getOwnerParameter();
            Setting value = gr.getSingleByAttribute(Setting.class, null, "name", key, "ownerId", user == null ? null : user.getId());

            return value != null;
        } catch (Throwable t) {
            throw new SettingServiceException(t);
        }
    }

    /**
     * keyValuePairs must alternate key, value, key, value and so hold an even number of entries.
     */
    @Override
    public void setValues(String... keyValuePairs) throws SettingServiceException {
        try {
            User user = getOwnerParameter();
            setValuesInternal(user, keyValuePairs);
        } catch (Throwable t) {
            throw new SettingServiceException(t);
        }
    }

    /**
     * Same pairing rule as the owner-less overload, for an explicit user.
     */
    @Override
    public void setValues(User user, String... keyValuePairs) throws SettingServiceException {
        try {
            setValuesInternal(user, keyValuePairs);
        } catch (Throwable t) {
            throw new SettingServiceException(t);
        }
    }

    /**
     * Lists every owner whose stored row for this key holds the given value; the key must be known
     * to the metadata map even though defaults play no part here.
     */
    @Override
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public List<SettingInfo> getSettings(String key, String value) throws SettingServiceException {
        try {
            SettingMetadata sm = defaultSettingsMap.get(key);
            if (sm == null) {
                throw new SettingServiceException(Lang.get("services.setting.no.setting", key));
            }

            // Matching is done on the raw stored column without decryption, and owners with no row
            // are not returned.
            List<Setting> settings = gr.getMultipleByAttribute(Setting.class, null, "name", key, "value", value);

            List<SettingInfo> infos = new ArrayList<>(settings.size());

            for (Setting setting : settings) {
                infos.add(new SettingInfo(setting.getName(), setting.getValue(), setting.getOwnerId()));
            }
            return infos;
        } catch (Throwable t) {
            throw new SettingServiceException(t);
        }
    }


    /**
     * Each key is resolved separately with its own query; the list is sized to the key count and
     * keeps the input order.
     */
    private List<String> getValuesInternal(User user, Collection<String> keys) throws SettingServiceException {
        List<String> results = new ArrayList<>(keys.size());
        for (String key : keys) {
            results.add(getValueInternal(key, user));
        }
        return results;
    }

    /**
     * HashMap keeps no key order, and a later duplicate key overwrites the earlier entry with the
     * same value.
     */
    private Map<String, String> getValuesInternalAsMap(User user, Collection<String> keys) throws SettingServiceException {
        Map<String, String> results = new HashMap<>();
        for (String key : keys) {
            String value = getValueInternal(key, user);
            results.put(key, value);
        }
        return results;
    }

    /**
     * Resolves a value in three steps: reject unknown keys, load the row for the owner (a null
     * owner matches ownerId null), then decrypt or fall back to the default.
     */
    private String getValueInternal(String key, @N User user) throws SettingServiceException {
        SettingMetadata sm = defaultSettingsMap.get(key);
        if (sm == null) {
            throw new SettingServiceException(Lang.get("services.setting.no.setting", key));
        }
        Setting loadedValue = gr.getSingleByAttribute(Setting.class, null, "name", key, "ownerId", user == null ? null : user.getId());
        Object value;

        // Decryption runs only when a row exists and its value is non-null; a stored null for a
        // password key is returned as null.
        if (sm.isPassword() && (loadedValue != null) && (loadedValue.getValue() != null)) {
            try {
                //код не должен приводить к шифрации всех настроечных полей
                value = DatabaseEncryptionUtils.decryptToString(Base64.decodeBase64(loadedValue.getValue()));
            } catch (Throwable t) {
                throw new SettingServiceException(t);
            }
        } else {
            // The default is used only when no row exists; an existing row with a null value
            // returns null, not the default. For example, default 5 with no row gives "5".
            value = loadedValue == null ? sm.getDefaultValue() : loadedValue.getValue();
        }
        // Non-string defaults are turned into text with toString, so an Integer default 5 becomes
        // "5".
        return value == null ? null : value.toString();
    }

    /**
     * All pairs are saved inside one writeInNew call and events are fired only after it returns,
     * so a failure on any pair sends no events for the earlier pairs.
     */
    private void setValuesInternal(User user, String[] keyValuePairs) throws SettingServiceException {
        final List<SaveValueResponse> saveValueResponses = new ArrayList<>();

        try {
            gr.writeInNew(() -> {
                // Keys sit at even indexes and values at the following odd index; with
                // "a","1","b","2" the loop saves a=1 and then b=2.
                for (int i = 0, keyValuePairsLength = keyValuePairs.length; i < keyValuePairsLength; i += 2) {
                    String key = keyValuePairs[i];
                    String value = keyValuePairs[i + 1];
                    SaveValueResponse response = saveValueInternal(key, value, user);
                    saveValueResponses.add(response);
                }
            });
        } catch (Throwable t) {
            throw new SettingServiceException(t);
        }
        // Events are fired in the same order the pairs were given, skipping pairs whose value did
        // not change.
        for (SaveValueResponse response : saveValueResponses) {
            if (response.isSaved()) {
                fireEventAfterSave(response);
            }
        }
    }

    /**
     * Writes a value and reports whether it changed, comparing plain text on both sides: the new
     * value before encryption and the stored value after decryption.
     */
    private SaveValueResponse saveValueInternal(String key, @N String value, @N User user) throws SettingServiceException {
        SettingMetadata sm = defaultSettingsMap.get(key);
        if (sm == null) {
            throw new SettingServiceException(Lang.get("services.setting.no.setting", key));
        }
        Setting setting = gr.getSingleByAttribute(Setting.class, null, "name", key, "ownerId", user == null ? null : user.getId());
        // The plain text is kept because value is replaced by its encrypted form below, and both
        // the comparison and the response need the original.
        String originalValue = value;

        // A null password value is saved as null without encryption.
        if (sm.isPassword() && (value != null)) {
            try {
                //код не должен приводить к шифрации всех настроечных полей
                value = Base64.encodeBase64String(DatabaseEncryptionUtils.encryptToBytes(value));
            } catch (Throwable t) {
                throw new SettingServiceException(t);
            }
        }
        SaveValueResponse response;
        String settingValue = null;

        // For a password key the stored value is decrypted before comparison; a failure here
        // aborts the save before anything is written.
        if (setting != null) {
            if (sm.isPassword() && (setting.getValue() != null)) {
                try {
                    settingValue = DatabaseEncryptionUtils.decryptToString(Base64.decodeBase64(setting.getValue()));
                } catch (EncryptionException e) {
                    throw new SettingServiceException(e);
                }
            } else {
                settingValue = setting.getValue();
            }
        }
        // A missing row is created with the same timestamp for added and updated, and is always
        // reported as saved, even when the new value is null.
        if (setting == null) {
            final DateTime now = DateTime.now();

            // The owner id is null when user is null, so such settings are stored and later found
            // as shared rows.
            setting = new Setting().setName(key).setOwnerId(user == null ? null : user.getId()).setValue(value).setAdded(now).setUpdated(now);
            gr.save(setting);
            response = new SaveValueResponse(key, true, sm.isPassword(), originalValue, originalValue);
        } else {
            // Unchanged means both null, or both non-null and equal; stored "10" and new "10" give
            // saved false and no write, while stored "10" and new null give saved true.
            if (((originalValue == null) && (settingValue == null)) || (originalValue != null && settingValue != null && settingValue.equals(originalValue))) {
                response = new SaveValueResponse(key, false, sm.isPassword(), originalValue, settingValue);
            } else {
                response = new SaveValueResponse(key, true, sm.isPassword(), originalValue, settingValue);
                // Only the value and updated time change; the added timestamp set on creation is
                // kept.
                setting.setValue(value).setUpdated(DateTime.now());
                gr.save(setting);
            }
        }
        return response;
    }

    /**
     * Sensitive settings get SensitiveSettingChangedEvent with the values as given; others get
     * SettingChangedEvent with the old value passed through String.valueOf, so a null old value
     * arrives as the text "null".
     */
    private void fireEventAfterSave(final SaveValueResponse response) {
        eventService.eventInfo(EventConstants.SOURCE.SETTINGS, response.isSensitive() ?
                new SensitiveSettingChangedEvent(response.getKey(), response.getOldValue(), response.getNewValue()) :
                new SettingChangedEvent(response.getKey(), String.valueOf(response.getOldValue()), response.getNewValue()));
    }

    /**
     * Supplies the owner for calls without an explicit user; a null return makes reads and writes
     * use rows with a null ownerId.
     */
    protected abstract User getOwnerParameter();

    /**
     * Package-private setter for the key-to-metadata map; until it is called, any method that
     * looks up a key fails with NullPointerException, which the public methods then wrap.
     */
    void setDefaultSettingsMap(Map<String, SettingMetadata> defaultSettingsMap) {
        this.defaultSettingsMap = defaultSettingsMap;
    }
}
