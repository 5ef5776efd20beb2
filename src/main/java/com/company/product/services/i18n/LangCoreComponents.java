/*
 * Serves messages of the i18n/corecomponents bundle in this bundle's own default locale, which is
 * kept apart from Lang's. The format strategy is shared with all bundles.
 */
package com.company.product.services.i18n;

import java.util.Locale;

/**
 * The messages of the resource bundle i18n/corecomponents, given like {@link Lang}'s.
 */
public final class LangCoreComponents {

    private static final MessageBundle BUNDLE = new MessageBundle("i18n/corecomponents");

    private LangCoreComponents() {
    }

    public static String get(String key, Object... arguments) {
        return BUNDLE.get(BUNDLE.getDefaultLocale(), key, arguments);
    }

    /**
     * Lang.setDefaultLocale does not reach this bundle, which stays at Locale.US until this is
     * called.
     */
    public static void setDefaultLocale(Locale locale) {
        BUNDLE.setDefaultLocale(locale);
    }
}
