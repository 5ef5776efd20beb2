/*
 * All four implementations shown take the alert's description from their own createAlarm, so alert
 * and alarm text always match for one kind of error.
 */
package com.company.product.hypervisors.nimble.discovery.core.exception.handler;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.services.core.state.Alert;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Turns a failed refresh of one kind into the alert attached to the item, or the alarm raised
 * for it.
 */
public interface ErrorEventProvider {

    Alert createAlert(HpeNimbleDiscoveryItem discoveryItem, Throwable throwable);

    AbstractEvent createAlarm(HpeNimbleDiscoveryItem discoveryItem, Throwable throwable);
}
