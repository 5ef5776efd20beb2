/*
 * A single shared toString style that prints the short class name without the identity hash code.
 * It gives, for example, Job[id=7,state=RUNNING] instead of the package-qualified name with @hash.
 */
package com.company.product.utils.string;

import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Writes an object with its fields for the logs, each field by its own toString, without going
 * into the objects that the fields hold.
 */
public class ToStringOneLevelStyle extends ToStringStyle {

    private static final long serialVersionUID = 1L;
    private static final ToStringOneLevelStyle INSTANCE = new ToStringOneLevelStyle();

    private ToStringOneLevelStyle() {
        setUseShortClassName(true);
        setUseIdentityHashCode(false);
    }

    public static ToStringOneLevelStyle getInstance() {
        return INSTANCE;
    }
}
