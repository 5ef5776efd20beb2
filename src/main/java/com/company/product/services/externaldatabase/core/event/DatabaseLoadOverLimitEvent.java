/*
 * Builds the event telling that the product holds more items than suits the embedded database. Its
 * constructor only sets the localized title and description keys. The description has no arguments
 * to fill.
 */
package com.company.product.services.externaldatabase.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The product holds more items than the embedded database serves well; an external database is
 * advised.
 */
@EventObject(uuid = "3896038524944359A4E7FE2EFC8E7AE7", id = "edb7", isTransient = false, unique = true, supportedSeverities =
    {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class DatabaseLoadOverLimitEvent extends AbstractEvent {
  public DatabaseLoadOverLimitEvent() {
    // Both keys are fixed, so every instance carries the same text.
    setL7Title("event.externaldatabase.database.load.not.capability.title");
    setL7Description("event.externaldatabase.database.load.not.capability.text");
  }
}
