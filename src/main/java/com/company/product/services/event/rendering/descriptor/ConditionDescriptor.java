/*
 * Static-only helper that turns a condition into localized text through Lang; the private
 * constructor blocks instantiation.
 */
package com.company.product.services.event.rendering.descriptor;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.i18n.Lang;

import java.util.Locale;

/**
 * The localized title of an inventory object's condition, from the message key
 * "services.event.condition.<condition in lower case>", e.g. "services.event.condition.not_found".
 */
public final class ConditionDescriptor {

    private static final String KEY_PREFIX = "services.event.condition.";

    private ConditionDescriptor() {
    }

    /**
     * A null condition is rendered as normal.
     */
    public static String render(Hierarchical.CONDITION condition) {
        Hierarchical.CONDITION value = condition == null ? Hierarchical.CONDITION.NORMAL : condition;
        return Lang.get(KEY_PREFIX + value.name().toLowerCase(Locale.ROOT));
    }
}
