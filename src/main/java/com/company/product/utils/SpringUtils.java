/*
 * Static helpers around Spring. One edits the JVM-wide active-profiles system property so that
 * later contexts start with exactly one of the production and emulator profiles; the other gathers
 * the beans of a type across a context hierarchy.
 */
package com.company.product.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.AbstractEnvironment;

/**
 * Helpers for the Spring contexts.
 */
public final class SpringUtils {

    /**
     * The profile of the contexts in production, and the one otherwise (the emulated hosts).
     */
    public static final String PROFILE_PRODUCTION = "production";
    public static final String PROFILE_EMULATOR = "emulator";

    private SpringUtils() {
    }

    /**
     * Activates the production or the emulator profile for the contexts made from now on,
     * keeping the profiles already active.
     */
    public static void addProfile(boolean productionMode) {
        // A LinkedHashSet keeps the profiles in their given order and drops repeats; for example,
        // "dev, emulator" with productionMode true becomes "dev,production".
        Set<String> profiles = new LinkedHashSet<>();
        String active = System.getProperty(AbstractEnvironment.ACTIVE_PROFILES_PROPERTY_NAME);
        if (active != null) {
            for (String profile : active.split(",")) {
                if (!profile.trim().isEmpty()) {
                    profiles.add(profile.trim());
                }
            }
        }
        profiles.remove(productionMode ? PROFILE_EMULATOR : PROFILE_PRODUCTION);
        profiles.add(productionMode ? PROFILE_PRODUCTION : PROFILE_EMULATOR);
        // Only contexts whose environment reads the property after this call see the change.
        System.setProperty(AbstractEnvironment.ACTIVE_PROFILES_PROPERTY_NAME, String.join(",", profiles));
    }

    /**
     * The beans of the type in the context and its parents.
     */
    public static <T> Collection<T> getBeansOfType(ApplicationContext context, Class<T> type) {
        // The values are copied into a new list, so the caller may change it without touching the
        // map Spring returned.
        return new ArrayList<>(BeanFactoryUtils.beansOfTypeIncludingAncestors(context, type).values());
    }
}
