/*
 * Builds the event raised when moving data to the external database fails. The given failure
 * reason fills the localized description. The title is fixed.
 */
package com.company.product.services.externaldatabase.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Moving the product's data to the external database failed; the embedded database stays in use.
 */
@EventObject(uuid = "D381B34B0612470C848EBB52E9C27D42", id = "edb.migrate.failed", isTransient = false, supportedSeverities =
    {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class DatabaseMigrateFailedEvent extends AbstractEvent {
  public DatabaseMigrateFailedEvent(String failureReason) {
    setL7Title("event.externaldatabase.migrate.failed.title");
    // The reason is passed as is; a null reason goes straight to the description.
    setL7Description("event.externaldatabase.migrate.failed.text", failureReason);
  }
}
