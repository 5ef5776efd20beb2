/*
 * Supplies an event's description text, both plain and in display form.
 */
package com.company.product.services.event.core.interfaces;

public interface DescriptionAware {

    String getDescription();

    /**
     * The description as it is shown in a page.
     */
    String getDescriptionHtml();
}
