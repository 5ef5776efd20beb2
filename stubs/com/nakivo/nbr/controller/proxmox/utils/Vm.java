/*
 * Stand-in for the Proxmox Vm helper of the maker's plugin controller library, which no registry
 * serves: operations on a Proxmox VE virtual machine, done through the program's Proxmox service.
 */
package com.nakivo.nbr.controller.proxmox.utils;

import com.company.product.libs.proxmox.service.ProxmoxService;

public final class Vm {

	private Vm() {
	}

	/**
	 * Rolls the virtual machine back to the snapshot (POST
	 * /nodes/{node}/qemu/{vmid}/snapshot/{snapname}/rollback with the given JSON body).
	 */
	public static void rollbackVmToSnapshot(ProxmoxService service, String nodeId, String vmId, String snapshot, String body)
			throws Exception {
		service.rollbackVmToSnapshot(nodeId, vmId, snapshot, body);
	}
}
