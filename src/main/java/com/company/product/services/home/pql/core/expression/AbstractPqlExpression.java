/*
 * Holds one static helper, isTrue, which turns flag texts into booleans.
 */
package com.company.product.services.home.pql.core.expression;

/**
 * The base of the values a product-qualified-lead configuration holds beside plain text: flags
 * written as text ("true", "yes", "1") and lists.
 */
public abstract class AbstractPqlExpression {

    /**
     * Whether a flag of the configuration is set: "true", "yes" or "1", in any case and with
     * surrounding blanks; anything else, null included, is not set.
     */
    public static boolean isTrue(String value) {
        if (value == null) {
            return false;
        }
        // For " Yes ", trim gives Yes, which equals yes ignoring case, so the flag is set; " 1 "
        // is also set, but 01 or on are not.
        String v = value.trim();
        return "true".equalsIgnoreCase(v) || "yes".equalsIgnoreCase(v) || "1".equals(v);
    }
}
