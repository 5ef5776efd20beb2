/*
 * Transient event recording that an agent session opened, keyed by the user session id and the
 * agent session id. The constructor sets the title and description localization keys, and only the
 * agent session id fills the description.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * An agent session was opened for a user session.
 */
@EventObject(
        uuid = "200E9A5A8B7EFADEE6168A3A3B14DCC2",
        id = "rts.agent.session.opened",
        isTransient = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class AgentSessionOpenedEvent extends AbstractEvent {

    private final String userSessionId;

    private final String agentSessionId;

    // Ids are stored unchecked; getters hand them back unchanged.
    public AgentSessionOpenedEvent(String userSessionId, String agentSessionId) {
        this.userSessionId = userSessionId;
        this.agentSessionId = agentSessionId;
        setL7Title("event.rts.agent.session.opened.title");
        setL7Description("event.rts.agent.session.opened.text", agentSessionId);
    }

    public String getUserSessionId() {
        return userSessionId;
    }

    public String getAgentSessionId() {
        return agentSessionId;
    }
}
