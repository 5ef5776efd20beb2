/*
 * Finds the EC2 instance a savepoint was taken from by looking up instances whose name equals the
 * savepoint's name. An instance is returned only when exactly one matches; no name, no match or
 * several matches yield null, and several also raise an info alert with the count. Every call then
 * logs an info alert with the savepoint id, the name searched and the found instance's vid, name,
 * power state and condition, or nulls. Any failure is wrapped in ItemRecoveryServiceException.
 */
package com.company.product.hypervisors.aws.flr;

import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.services.Ec2InstanceService;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.integration.HypervisorRecoveryIntegration;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class AwsRecoveryIntegration implements HypervisorRecoveryIntegration {

	@Autowired
	private Ec2InstanceService ec2InstanceService;
	
	@Autowired
	@Qualifier("AlerterFlr")
	private Alerter alerter;


	@Override
	public VirtualMachine detectSourceVm(Savepoint savepoint) throws ItemRecoveryServiceException {
		try {
			Ec2Instance vm = null;
			
			String uuid = savepoint.getName();
			
			if (uuid != null) {
				List<Ec2Instance> vmList = ec2InstanceService.getByName(uuid);
				// Example: two instances sharing the name leave vm null, so the caller gets no
				// source VM and only the duplicates alert explains why.
				if (vmList.size() == 1)
					vm = vmList.get(0);
				
				if (vmList.size() > 1) 
					alerter.l7info("services.rts.detect.vm.duplicates",
							new Object[]{savepoint.getId(), Integer.valueOf(vmList.size())});
			}
			
			// Logged on every path, including a null result, so each detection attempt leaves a
			// trace.
			alerter.l7info("services.rts.detect.vm", 
					new Object[]{savepoint.getId(), uuid, vm == null ? null : InventoryTypeService.toVid(vm), 
					vm == null ? null : vm.getName(), vm == null ? null : vm.getPowerState(),
					vm == null ? null : vm.getCondition()});

			return vm;
		} catch (Throwable t) {
			throw new ItemRecoveryServiceException(t);
		}
	}
}
