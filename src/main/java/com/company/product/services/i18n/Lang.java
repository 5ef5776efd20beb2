/*
 * Serves messages of the i18n/messages bundle through one shared MessageBundle. get uses the
 * bundle's current default locale, and getEnglish always uses Locale.US. The locale and the format
 * strategy can both be changed at run time.
 */
package com.company.product.services.i18n;

import java.util.Locale;

/**
 * The product's messages, from the resource bundle i18n/messages: the text of a key in the
 * product's language, with its arguments filled in. A key with no message gives the key itself.
 */
public final class Lang {

    public static final Locale US_LOCALE = Locale.US;

    /**
     * Created once when the class loads; every static call shares this instance and its default
     * locale.
     */
    private static final MessageBundle BUNDLE = new MessageBundle("i18n/messages");

    /**
     * Fills a message pattern with its arguments; the product sets one at startup.
     */
    @FunctionalInterface
    public interface MessageFormatStrategy {
        String format(Locale locale, String value, Object[] arguments);
    }

    private Lang() {
    }

    /**
     * Looks the key up in the bundle's current default locale, so a change made through
     * setDefaultLocale applies here but never to getEnglish.
     */
    public static String get(String key, Object... arguments) {
        return BUNDLE.get(getLocale(), key, arguments);
    }

    /**
     * The message in US English, whatever the product's language, for files and logs that are
     * always written in English.
     */
    public static String getEnglish(String key, Object... arguments) {
        return BUNDLE.get(US_LOCALE, key, arguments);
    }

    /**
     * The language that messages are given in.
     */
    public static Locale getLocale() {
        // Reads the same field as getDefaultLocale, so the two always return the same locale.
        return BUNDLE.getDefaultLocale();
    }

    public static Locale getDefaultLocale() {
        return BUNDLE.getDefaultLocale();
    }

    /**
     * A null locale falls back to Locale.US inside MessageBundle.
     */
    public static void setDefaultLocale(Locale locale) {
        BUNDLE.setDefaultLocale(locale);
    }

    /**
     * The strategy is stored statically in MessageBundle, so it applies to every bundle, including
     * those of LangPlatform, LangCoreComponents and LangRemoteDeploy.
     */
    public static void setMessageFormatStrategy(MessageFormatStrategy strategy) {
        MessageBundle.setFormatStrategy(strategy);
    }
}
