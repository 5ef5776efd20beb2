/*
 * Supplies the connection details that the agent-based script execution base uses to run guest
 * operations on a physical machine. findHostInfo finds the transporter installed on the machine
 * and builds a HostInfo from its host, port, stored key and fingerprint, with the default SSH
 * port. The bean has prototype scope, so each lookup gets a fresh instance.
 */
package com.company.product.hypervisors.physical.job.run.action.jobObject.scriptExecution;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.service.scriptExecution.AbstractAgentScriptExecution;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Guest operations of a physical machine through the transporter installed on it, reached with
 * its stored key and fingerprint like an installed VM agent.
 */
@Component("TransporterScriptExecution")
@Scope("prototype")
public class TransporterScriptExecution extends AbstractAgentScriptExecution {

    /**
     * Finds the transporter installed on the machine.
     */
    @Autowired
    private PhysicalTransporterHostService physicalTransporterHostService;

    /**
     * Null when the machine has no transporter: the guest operations then fail.
     */
    @Override
    protected HostInfo findHostInfo(Identifiable vm, JobObjectRunContext jobObjectRunContext) throws Exception {
        // The object is cast to PhysicalMachine, so any other Identifiable fails with
        // ClassCastException; lookup errors arrive wrapped in
        // PhysicalTransporterHostServiceException.
        TransporterHost transporter = physicalTransporterHostService.getTransporterOnPhysicalMachine((PhysicalMachine) vm);
        if (transporter == null) {
            return null;
        }
        // Host comes from the transporter while the other two constructor arguments are null; key
        // and fingerprint are read as bytes from its runtime info, and the SSH port is always
        // CommonConstants.DEFAULT_SSH_PORT whatever the transporter port is.
        return new HostInfo(transporter.getHost(), null, (String) null)
                .setKey(transporter.getRuntimeInfo().getKeyInBytes())
                .setFingerprint(transporter.getRuntimeInfo().getFingerprintInBytes())
                .setPort(transporter.getPort())
                .setSshPort(CommonConstants.DEFAULT_SSH_PORT);
    }
}
