package com.company.product.services.security.role.core.event;

import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.BasicEvent;

/**
 * This event is empty, because it is not required any extra information beside information in
 * BasicEvents.
 * <p>
 * Should be used by calling - {@link Alerter#eventInfo(EventConstants.SOURCE, BasicEvent)}
 */
@EventObject(
    uuid = "KUI0DIEO49F78E82017681238CIO9001",
    id = "role.created",
    isTransient = true,
    isSilent = true)
public class RoleCreatedEvent implements BasicEvent {

}
