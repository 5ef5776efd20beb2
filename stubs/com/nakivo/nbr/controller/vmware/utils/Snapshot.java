/*
 * Stand-in for the VMware Snapshot helper of the maker's plugin controller library, which no
 * registry serves: operations on virtual machine snapshots through a VmwareService.
 */
package com.nakivo.nbr.controller.vmware.utils;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachineSnapshot;

public final class Snapshot {

	private Snapshot() {
	}

	/**
	 * Removes the snapshot (not its children) and waits for the task; consolidate may be null for
	 * the server's default.
	 */
	public static void remove(ManagedObjectReference snapshot, VmwareService service, Boolean consolidate) throws Exception {
		Task task = new VirtualMachineSnapshot(service.getServerConnection(), snapshot).removeSnapshot_Task(false, consolidate);
		String result = task.waitForTask();
		if (!Task.SUCCESS.equals(result)) {
			String reason = task.getTaskInfo() != null && task.getTaskInfo().getError() != null
					? task.getTaskInfo().getError().getLocalizedMessage() : result;
			throw new Exception("removing snapshot " + snapshot.getVal() + " failed: " + reason);
		}
	}
}
