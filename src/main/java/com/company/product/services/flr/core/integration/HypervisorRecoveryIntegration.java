/*
 * Declares a single lookup that finds the source virtual machine for an active savepoint, failing
 * with ItemRecoveryServiceException.
 */
package com.company.product.services.flr.core.integration;

import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.savepoint.core.model.Savepoint;

public interface HypervisorRecoveryIntegration {

    VirtualMachine detectSourceVm(Savepoint activeSavepoint) throws ItemRecoveryServiceException;

}
