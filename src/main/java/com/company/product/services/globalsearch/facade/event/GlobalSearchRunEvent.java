/*
 * Declares an event type with no fields or methods; its annotation registers it under a fixed id
 * and marks it transient and silent.
 */
package com.company.product.services.globalsearch.facade.event;

import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.BasicEvent;

@EventObject(uuid = "YPO0OP89E9389DT2017681238HDU87WO", id = "global.search.run", isTransient = true, isSilent = true)
public class GlobalSearchRunEvent implements BasicEvent {

}
