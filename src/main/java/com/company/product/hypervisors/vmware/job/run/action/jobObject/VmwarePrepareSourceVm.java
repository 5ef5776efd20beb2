/*
 * Fixes the three hooks of PrepareSourceVm for VMware. Native script execution and native VSS
 * count as supported for every source object, and agent-based VSS follows the flag it is given.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject;

import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.PrepareSourceVm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prepares a VMware source VM for its backup. VMware Tools quiesce the guest (VSS) and run the
 * guest scripts, so an agent is installed only where the job asks for agent-based VSS or for
 * features only the agent serves.
 */
@Component(VmwarePrepareSourceVm.BEAN_NAME)
@Scope(scopeName = "prototype")
public class VmwarePrepareSourceVm extends PrepareSourceVm {

    public static final String BEAN_NAME = "VmwarePrepareSourceVm";

    /**
     * The source object is not looked at, so every VM gets the same answer, as in
     * isNativeVssSupported below.
     */
    @Override
    protected boolean isNativeScriptExecutionSupported(SourceObject sourceObject) {
        return true;
    }

    @Override
    protected boolean isNativeVssSupported(SourceObject sourceObject) {
        return true;
    }

    /**
     * Passes the flag through: true selects agent-based VSS, and false does not.
     */
    @Override
    protected boolean isUseAgentBasedVSS(boolean agentBasedVSSEnabled) {
        return agentBasedVSSEnabled;
    }
}
