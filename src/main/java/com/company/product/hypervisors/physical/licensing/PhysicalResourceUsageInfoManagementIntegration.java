/*
 * Splits a job's used licensed units into physical servers and physical workstations and records
 * each group with the licensed-units service under the job's id. Classification is by the
 * identifier's type string: only PM_SERVER counts as a server, and every other type, unknown ones
 * included, lands in the workstation list. Both usage calls are always made, servers first, even
 * when a list is empty.
 */
package com.company.product.hypervisors.physical.licensing;

import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.licensing.allocation.call.AddJobStateRequest;
import com.company.product.services.licensing.allocation.integration.AbstractResourceUsageInfoManagementIntegration;

import java.util.ArrayList;
import java.util.Collection;

import org.springframework.stereotype.Service;

@Service
public class PhysicalResourceUsageInfoManagementIntegration extends AbstractResourceUsageInfoManagementIntegration {
    
    @Override
    public void addJobResourceUsage(AddJobStateRequest addJobStateRequest) {
        Collection<LicensedUnitIdentifier> usedItems = addJobStateRequest.getUsedItems();
        Collection<LicensedUnitIdentifier> usedServers = new ArrayList<>();
        Collection<LicensedUnitIdentifier> usedWorkstations = new ArrayList<>();
        for (LicensedUnitIdentifier usedItem : usedItems) {
            // getType() must not be null here, or equals throws NullPointerException.
            if (usedItem.getType().equals(PhysicalConstants.PM_TYPE.PM_SERVER.name())) {
                usedServers.add(usedItem);
            } else {
                usedWorkstations.add(usedItem);
            }
        }
        licensedUnitsManagementService.addPhysicalServerUsage(addJobStateRequest.getJobId(), usedServers);
        licensedUnitsManagementService.addPhysicalWorkstationUsage(addJobStateRequest.getJobId(), usedWorkstations);
    }

}
