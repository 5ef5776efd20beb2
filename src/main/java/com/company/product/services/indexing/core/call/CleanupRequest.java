/*
 * Bundles the virtual machine, credential, stop listener, script execution and transporter host
 * passed to a cleanup call, created through the Lombok builder.
 */
package com.company.product.services.indexing.core.call;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.run.processing.service.scriptExecution.ScriptExecution;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class CleanupRequest {
    /**
     * Fields the builder is not given stay null; equals and hashCode compare all five.
     */
    private VirtualMachine vm;
    private Identifiable credential;
    private StopListener stopListener;
    private ScriptExecution scriptExecution;
    private TransporterHost transporterHost;
}
