/*
 * Supplies the one piece the base class needs: the transporter host, taken from the AgentHolder
 * stored in the job object's run context. The prototype scope gives each lookup a new instance, so
 * the per-machine host and OS flag set in init are not shared between machines.
 */
package com.company.product.services.job.run.processing.service.scriptExecution;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.service.vss.AgentHolder;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Guest operations of Hyper-V, Nutanix and AWS VMs through the agent that an earlier action of
 * the job object installed on the VM (its AgentHolder).
 */
@Component("AgentScriptExecution")
@Scope("prototype")
public class AgentScriptExecution extends AbstractAgentScriptExecution {

    /**
     * Null when no agent was installed: the guest operations then fail.
     */
    @Override
    protected HostInfo findHostInfo(Identifiable vm, JobObjectRunContext jobObjectRunContext) {
        // The run context is looked up by the AgentHolder class; no holder, or a holder with no
        // host, leaves hostInfo null.
        AgentHolder agentHolder = jobObjectRunContext.getActionState(AgentHolder.class);
        return agentHolder == null ? null : agentHolder.getHostInfo();
    }
}
