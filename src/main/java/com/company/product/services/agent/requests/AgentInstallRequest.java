/*
 * Holds install options with Lombok-generated chained setters, so a request is built in one
 * expression. toString leaves out the credential, so logging a request does not print the login.
 */
package com.company.product.services.agent.requests;

import com.company.product.api.plugin.misc.Credential;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Asks to install the agent on a machine: the login, the agent's port, the checks to run first,
 * and the recovery session the agent serves.
 */
@ToString(exclude = "credential")
@Setter
@Getter
@Accessors(chain = true)
public class AgentInstallRequest {
    private Credential credential;
    private Integer port;
    private StopListener stopListener;
    private boolean checkPrerequisites;
    private boolean skipRetries;
    private boolean useCheckService;
    private boolean runCleanupOnFailures;
    private boolean deleteIfExists;
    private String appType;
    private AgentSessionContext context;

    /**
     * The port, or the given one when none is set.
     */
    public int getPort(int defaultPort) {
        return port == null ? defaultPort : port;
    }
}
