/*
 * Marker event carrying no data; its annotation registers it under its id as transient and silent.
 */
package com.company.product.services.core.event;

import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.BasicEvent;

@EventObject(id = "api.called.by.user", isTransient = true, isSilent = true, uuid = "UDK98LEO49F78E82017DKIOR8CI90328")
public class ApiCalledByUserEvent implements BasicEvent {
}
