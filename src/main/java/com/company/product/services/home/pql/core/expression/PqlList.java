/*
 * An ArrayList of strings whose contains ignores case and surrounding blanks; other ArrayList
 * methods such as indexOf and remove keep exact equals.
 */
package com.company.product.services.home.pql.core.expression;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list of values of a product-qualified-lead configuration, such as the countries a button is
 * shown in. Values are matched ignoring case and surrounding blanks.
 */
public class PqlList extends ArrayList<String> {

    public PqlList() {
    }

    public PqlList(Collection<String> values) {
        super(values);
    }

    @Override
    public boolean contains(Object o) {
        // Non-strings, null included, fall back to exact ArrayList matching.
        if (!(o instanceof String)) {
            return super.contains(o);
        }
        String wanted = ((String) o).trim();
        for (String value : this) {
            // For a list holding " DE ", contains("de") is true; null entries are skipped.
            if (value != null && value.trim().equalsIgnoreCase(wanted)) {
                return true;
            }
        }
        return false;
    }
}
