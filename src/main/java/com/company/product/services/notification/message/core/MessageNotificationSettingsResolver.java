/*
 * Reads the tenant's e-mail notification settings by key through the inherited getSettingValue and
 * converts the raw values into Boolean, Integer, DateTime or a list of event names. Every typed
 * getter goes through getString, which turns a missing value into null. getMonitoredSettings tells
 * the base class which keys this resolver depends on.
 */
package com.company.product.services.notification.message.core;

import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.settings.util.AbstractSettingResolver;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.stereotype.Component;

/**
 * The e-mail notification settings of the current tenant: which events are mailed, to whom, and
 * how often. Values are read once per tenant and read again after a setting changes.
 */
@Component
public class MessageNotificationSettingsResolver extends AbstractSettingResolver implements TenantLifecycleAware {

    private static final String SEND_ERRORS = "system.email.send.errors";
    private static final String SEND_WARNINGS = "system.email.send.warnings";
    private static final String RECIPIENT_LIST = "system.email.recipient.list";
    private static final String DEFAULT_ADDRESS = "system.email.to";
    private static final String LIMIT_NOTIFICATION = "system.email.limit.notification";
    private static final String NOTIFICATION_FREQUENCY = "system.email.notification.frequency";
    private static final String NOTIFICATIONS_PER_HOUR = "system.email.notifications.per.hour";
    private static final String NOTIFICATIONS_IN_CURRENT_HOUR = "system.email.notifications.in.current.hour";
    private static final String LAST_CREATION_DATETIME = "system.email.last.creation.datetime";
    private static final String SKIP_EVENT_LIST = "system.email.notifications.skip.event.list";

    /**
     * Every key that a getter below reads is listed here; a new setting needs both a constant and
     * an entry in this set.
     */
    private static final Set<String> MONITORED_SETTINGS = CollectionUtils.set(SEND_ERRORS, SEND_WARNINGS, RECIPIENT_LIST,
            DEFAULT_ADDRESS, LIMIT_NOTIFICATION, NOTIFICATION_FREQUENCY, NOTIFICATIONS_PER_HOUR,
            NOTIFICATIONS_IN_CURRENT_HOUR, LAST_CREATION_DATETIME, SKIP_EVENT_LIST);

    @Override
    protected Set<String> getMonitoredSettings() {
        return MONITORED_SETTINGS;
    }

    public Boolean isSendErrors() {
        // Boolean.valueOf gives false for null and for any text other than "true" (case ignored).
        // So a missing setting reads as false, never as null, despite the Boolean return type.
        return Boolean.valueOf(getString(SEND_ERRORS));
    }

    public Boolean isSendWarnings() {
        return Boolean.valueOf(getString(SEND_WARNINGS));
    }

    /**
     * The recipients of the event notifications, separated as the user entered them.
     */
    public String getRecipientsAddress() {
        return getString(RECIPIENT_LIST);
    }

    /**
     * The default recipient of the product's e-mail.
     */
    public String getDefaultAddress() {
        return getString(DEFAULT_ADDRESS);
    }

    public Boolean isLimitEmailNotification() {
        return Boolean.valueOf(getString(LIMIT_NOTIFICATION));
    }

    /**
     * Minutes between two notification e-mails when they are limited.
     */
    public Integer getEmailNotificationFrequency() {
        // A missing or blank value gives null, not zero; text that is not a number throws
        // NumberFormatException from getInteger.
        return getInteger(NOTIFICATION_FREQUENCY);
    }

    public Integer getEmailNotificationsPerHour() {
        return getInteger(NOTIFICATIONS_PER_HOUR);
    }

    public Integer getEmailNotificationsInCurrentHour() {
        return getInteger(NOTIFICATIONS_IN_CURRENT_HOUR);
    }

    /**
     * When the last notification e-mail was created; null when none was.
     */
    public DateTime getEmailLastCreationDateTime() {
        String value = getString(LAST_CREATION_DATETIME);
        // DateTime.parse expects ISO text and throws on a malformed value; only a missing or empty
        // value maps to null.
        return value == null || value.isEmpty() ? null : DateTime.parse(value);
    }

    /**
     * The names of the events that are not mailed.
     */
    public List<String> getSkippedEventNameList() {
        String value = getString(SKIP_EVENT_LIST);
        List<String> names = new ArrayList<>();
        if (value != null) {
            // String.split drops trailing empty parts. " a, ,b ," splits into " a", " ", "b ", and
            // after trimming and skipping blanks the result is [a, b]. A missing value gives an
            // empty list, not null.
            for (String name : Arrays.asList(value.split(","))) {
                if (!name.trim().isEmpty()) {
                    names.add(name.trim());
                }
            }
        }
        return names;
    }

    private String getString(String key) {
        Object value = getSettingValue(key);
        // Values that are not strings are turned into text with toString before any conversion.
        return value == null ? null : value.toString();
    }

    private Integer getInteger(String key) {
        String value = getString(key);
        // The value is trimmed before parsing, so " 15 " gives 15.
        return value == null || value.trim().isEmpty() ? null : Integer.valueOf(value.trim());
    }
}
