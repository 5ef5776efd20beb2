/*
 * Groups the inputs for a prepare call: the virtual machine, a credential, a stop listener, a
 * script execution, SCSI ids to skip, the hypervisor type and a transporter host.
 */
package com.company.product.services.indexing.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.run.processing.service.scriptExecution.ScriptExecution;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class PrepareRequest {

    private VirtualMachine vm;
    private Identifiable credential;
    private StopListener stopListener;
    private ScriptExecution scriptExecution;
    private List<String> skippedScsiIdList;
    private CommonConstants.HvType hvType;
    private TransporterHost transporterHost;
}
