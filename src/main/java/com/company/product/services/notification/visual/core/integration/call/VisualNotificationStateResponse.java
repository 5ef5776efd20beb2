/*
 * Mutable result with a chained setter that carries a single error count.
 */
package com.company.product.services.notification.visual.core.integration.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * How many items of an area are in error, for the error badges of the pages.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class VisualNotificationStateResponse {

    /**
     * An int, so it is 0 until it is set and can never be null.
     */
    private int errorCount;
}
