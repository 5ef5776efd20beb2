/*
 * Reads the fault tolerance info of each live VM from its vSphere configuration and writes it to
 * the matching stored VM. discoverFtConfig converts the configuration before entering the write
 * block, then reattaches the stored entity, updates it and saves it, one VM per write. A failure
 * therefore loses only the VM it happened on. toFtConfig picks the role from the runtime subtype
 * of the vSphere info and copies its instance uuids.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.faultTolerance;

import com.company.product.hypervisors.vmware.discovery.core.model.FaultToleranceConfigInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.util.logging.Alerter;
import com.vmware.vim25.FaultTolerancePrimaryConfigInfo;
import com.vmware.vim25.FaultToleranceSecondaryConfigInfo;
import com.vmware.vim25.VirtualMachineConfigInfo;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Records the fault tolerance role of discovered VMs: whether a VM is the primary or a secondary
 * of a fault tolerant pair, and the instance uuids of the pair, the primary first.
 */
@Service
public class FaultToleranceService {

	@Autowired
	private GenericResolver gr;

	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;

	/**
	 * A VM whose configuration cannot be read is logged and left as it was; the others are still
	 * updated.
	 */
	public void discoverFtConfig(Map<VirtualMachine, com.vmware.vim25.mo.VirtualMachine> vmMap) {
		// Keys are the stored VMs and values the live vSphere objects; entries are handled one by
		// one in the map's iteration order.
		for (Map.Entry<VirtualMachine, com.vmware.vim25.mo.VirtualMachine> entry : vmMap.entrySet()) {
			try {
				// The configuration is read from the server before gr.write, so no server round
				// trip runs inside the write block.
				FaultToleranceConfigInfo ftConfig = toFtConfig(entry.getValue().getConfig());
				gr.write(() -> {
					// The key is reattached inside the write so the change is made on an entity of
					// the current session before it is saved.
					VirtualMachine vm = gr.reattach(entry.getKey());
					vm.updateFaultToleranceInfo(ftConfig);
					gr.save(vm);
				});
			} catch (Throwable t) {
				// Catching Throwable, Errors included, keeps the loop going for the remaining VMs;
				// the failed VM keeps its previous fault tolerance info.
				alerter.error(t);
			}
		}
	}

	/**
	 * Null for a VM that is not fault tolerant.
	 */
	private static FaultToleranceConfigInfo toFtConfig(VirtualMachineConfigInfo config) {
		// A missing configuration and a missing ftInfo both give null, so the stored VM cannot
		// tell the two apart.
		if (config == null || config.getFtInfo() == null) {
			return null;
		}
		com.vmware.vim25.FaultToleranceConfigInfo ftInfo = config.getFtInfo();
		FaultToleranceConfigInfo.ROLE role;
		if (ftInfo instanceof FaultTolerancePrimaryConfigInfo) {
			role = FaultToleranceConfigInfo.ROLE.PRIMARY;
		} else if (ftInfo instanceof FaultToleranceSecondaryConfigInfo) {
			role = FaultToleranceConfigInfo.ROLE.SECONDARY;
		} else {
			// An ftInfo of the base type or of any other subtype is still recorded, as NONE,
			// together with its uuids.
			role = FaultToleranceConfigInfo.ROLE.NONE;
		}
		return new FaultToleranceConfigInfo()
				.setInstanceUuid(config.getInstanceUuid())
				.setRole(role)
				.setInstanceUuids(ftInfo.getInstanceUuids() == null ? new String[0] : ftInfo.getInstanceUuids());
	}
}
