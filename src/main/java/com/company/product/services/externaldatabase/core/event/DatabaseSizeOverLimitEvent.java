/*
 * Defines a platform event about external database size. @EventObject registers it as
 * non-transient and unique, with info, warning and error as its allowed severities.
 */
package com.company.product.services.externaldatabase.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "A4A3506CC1414CDABE0869921F264450", id = "edb6", isTransient = false, unique = true, supportedSeverities =
    {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class DatabaseSizeOverLimitEvent extends AbstractEvent {
  // The constructor sets only localization keys for title and description, and the displayed text
  // is looked up by those keys.
  public DatabaseSizeOverLimitEvent() {
    setL7Title("event.externaldatabase.database.size.not.capability.title");
    setL7Description("event.externaldatabase.database.size.not.capability.text");
  }
}
