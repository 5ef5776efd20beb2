/*
 * Looks a key up in the named ResourceBundle for a locale and returns the key itself when the
 * bundle or the key is missing. When arguments are given, it fills them in through a format
 * strategy that all instances share. Each instance keeps its own volatile default locale, which is
 * used whenever the locale argument is null.
 */
package com.company.product.services.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The messages of one resource bundle, looked up by key in a locale and filled in with their
 * arguments. A key that the bundle lacks gives the key itself.
 */
final class MessageBundle {

    /**
     * The default formats with java.text.MessageFormat in the given locale. The field is volatile
     * so that a replacement set through Lang.setMessageFormatStrategy is seen by every thread.
     */
    private static volatile Lang.MessageFormatStrategy formatStrategy = (locale, value, arguments) ->
            new MessageFormat(value, locale).format(arguments);

    private final String baseName;
    private volatile Locale defaultLocale = Lang.US_LOCALE;

    MessageBundle(String baseName) {
        this.baseName = baseName;
    }

    static void setFormatStrategy(Lang.MessageFormatStrategy strategy) {
        formatStrategy = strategy;
    }

    Locale getDefaultLocale() {
        return defaultLocale;
    }

    void setDefaultLocale(Locale locale) {
        // A null locale resets to US English, so defaultLocale is never null.
        this.defaultLocale = locale == null ? Lang.US_LOCALE : locale;
    }

    String get(Locale locale, String key, Object... arguments) {
        if (key == null) {
            return null;
        }
        String value;
        try {
            value = ResourceBundle.getBundle(baseName, locale == null ? defaultLocale : locale).getString(key);
        } catch (MissingResourceException e) {
            value = null;
        }
        if (value == null) {
            return key;
        }
        // Without arguments the strategy is bypassed, so a message's quote characters are not
        // processed by MessageFormat.
        if (arguments == null || arguments.length == 0) {
            /* a message without arguments is shown as it is written, quotes and all */
            return value;
        }
        // Example: the value "{0} jobs" with the argument 3 becomes "3 jobs" under the default
        // strategy.
        return formatStrategy.format(locale == null ? defaultLocale : locale, value, arguments);
    }
}
