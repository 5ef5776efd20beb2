/*
 * Finds the virtual machine a savepoint was taken from. The savepoint is loaded by id and its
 * backup object is looked up. The hypervisor recovery integration registered for that object's
 * hypervisor type then does the detection. The result is null when the savepoint has no backup
 * object.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.integration.HypervisorRecoveryIntegration;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.savepoint.core.model.Savepoint;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DetectSourceVmOperation {

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected BackupObjectService backupObjectService;

    public VirtualMachine run(Long savepointId) throws ItemRecoveryServiceException {
        try {
            Savepoint savepoint = gr.get(Savepoint.class, savepointId);
            BackupObject backupObject = backupObjectService.getBackupObject(savepoint);
            VirtualMachine vm = null;
            if (backupObject != null) {
                // The integrations map is keyed by hypervisor type, so a type with no registered
                // integration gives null here; the failure on the next line is then wrapped like
                // any other.
                HypervisorRecoveryIntegration integration = integrationLocatorService.getIntegrations(HypervisorRecoveryIntegration.class).get(backupObject.getHvType());
                vm = integration.detectSourceVm(savepoint);
            }
            return vm;
        } catch (Throwable t) {
            // Every throwable, runtime errors included, leaves as ItemRecoveryServiceException
            // with the original as its cause.
            throw new ItemRecoveryServiceException(t);
        }
    }
}
