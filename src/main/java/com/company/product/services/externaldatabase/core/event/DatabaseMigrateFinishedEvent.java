/*
 * Builds the event raised when the data has moved to the external database. The tenant's name
 * fills the localized description. The title key is fixed.
 */
package com.company.product.services.externaldatabase.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The product's data moved to the external database.
 */
@EventObject(uuid = "238F3973F7984F7188CD0874095ED7F1", id = "edb.migrate.finished", isTransient = false, supportedSeverities =
    {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class DatabaseMigrateFinishedEvent extends AbstractEvent {
  public DatabaseMigrateFinishedEvent(String tenantName) {
    setL7Title("event.externaldatabase.migrate.finished.title");
    // The tenant name is the description's only argument.
    setL7Description("event.externaldatabase.migrate.finished.text", tenantName);
  }
}
