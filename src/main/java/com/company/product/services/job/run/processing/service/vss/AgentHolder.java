/*
 * Immutable outcome of preparing a job object's source VM for quiescing. One constructor records
 * the host where the agent was installed, and the other records the power state of a VM that was
 * not running. Whichever field the chosen constructor does not set stays null.
 */
package com.company.product.services.job.run.processing.service.vss;

import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;

/**
 * Run state of a job object whose source VM needs an agent for quiescing: where the agent was
 * installed, or, when the VM was not running so no agent could be installed, its power state.
 */
public class AgentHolder {

    /**
     * Both fields are final and set once. Callers tell the two outcomes apart by which getter
     * returns a non-null value.
     */
    private final HostInfo hostInfo;
    private final VmSummaryProvider.POWER_STATE powerState;

    public AgentHolder(HostInfo hostInfo) {
        this.hostInfo = hostInfo;
        this.powerState = null;
    }

    public AgentHolder(VmSummaryProvider.POWER_STATE powerState) {
        this.hostInfo = null;
        this.powerState = powerState;
    }

    /**
     * The host the agent runs on; null when no agent was installed.
     */
    public HostInfo getHostInfo() {
        return hostInfo;
    }

    /**
     * The power state of a VM that was not running; null once an agent was installed.
     */
    public VmSummaryProvider.POWER_STATE getPowerState() {
        return powerState;
    }
}
