/*
 * Transient event recording that an agent session closed, identified by both the user session id
 * and the agent session id. Its title and description are localization keys set at construction,
 * and only the agent session id is passed into the description.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * An agent session was closed.
 */
@EventObject(
        uuid = "51286EBF30AFFF256D1835723694B5DA",
        id = "rts.agent.session.closed",
        isTransient = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class AgentSessionClosedEvent extends AbstractEvent {

    private final String userSessionId;

    private final String agentSessionId;

    // Both ids are stored as given; neither is checked for null.
    public AgentSessionClosedEvent(String userSessionId, String agentSessionId) {
        this.userSessionId = userSessionId;
        this.agentSessionId = agentSessionId;
        setL7Title("event.rts.agent.session.closed.title");
        setL7Description("event.rts.agent.session.closed.text", agentSessionId);
    }

    public String getUserSessionId() {
        return userSessionId;
    }

    public String getAgentSessionId() {
        return agentSessionId;
    }
}
