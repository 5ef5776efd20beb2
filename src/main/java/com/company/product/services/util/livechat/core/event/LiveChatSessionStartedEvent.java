/*
 * Empty marker event for the start of a live chat session, registered as transient and silent
 * under a fixed UUID and event id.
 */
package com.company.product.services.util.livechat.core.event;

import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.BasicEvent;

@EventObject(uuid = "2C90498C94A77E0E0194A77E0ED90000", id = "live.chat.session.started", isTransient = true, isSilent = true)
public class LiveChatSessionStartedEvent implements BasicEvent {
}
