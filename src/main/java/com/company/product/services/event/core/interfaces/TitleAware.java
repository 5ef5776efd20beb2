/*
 * Lets an event supply its own title text.
 */
package com.company.product.services.event.core.interfaces;

public interface TitleAware {

    String getTitle();
}
