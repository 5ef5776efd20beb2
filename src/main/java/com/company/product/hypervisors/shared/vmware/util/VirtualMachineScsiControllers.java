/*
 * Static helpers working on the device view of a VirtualMachineDeviceManager. One sums the free
 * slots across the existing SCSI controllers. The other builds one add-device change per new
 * controller and submits them all in a single reconfigure task, blocking until it ends. Callers
 * supply the highest device key and the buses already taken; the code does not look these up
 * itself.
 */
package com.company.product.hypervisors.shared.vmware.util;

import com.company.product.services.core.annotations.N;
import com.vmware.vim25.LocalizedMethodFault;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualLsiLogicSASController;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualSCSIController;
import com.vmware.vim25.VirtualSCSISharing;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mox.VirtualMachineDeviceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The SCSI controller work that yavijava's VirtualMachineDeviceManager does not do: counting the
 * free device slots on a VM's SCSI controllers and adding controllers to the VM.
 */
public final class VirtualMachineScsiControllers {

	/** A VM holds at most four SCSI controllers, on buses 0 to 3. */
	public static final int MAX_CONTROLLERS = 4;

	/** A controller has units 0 to 15; unit 7 is the controller's own. */
	private static final int DEVICES_PER_CONTROLLER = 15;

	private VirtualMachineScsiControllers() {
	}

	/**
	 * The number of devices that can still be attached to the VM's SCSI controllers.
	 */
	public static int getAvailableDeviceCountForScsiControllers(VirtualMachineDeviceManager manager) {
		int available = 0;
		for (VirtualSCSIController controller : manager.getVirtualDevicesOfType(VirtualSCSIController.class)) {
			// Each controller offers 15 slots. One with 3 attached devices adds 12, and one
			// reporting more than 15 adds 0 rather than a negative number.
			int attached = controller.getDevice() == null ? 0 : controller.getDevice().length;
			available += Math.max(0, DEVICES_PER_CONTROLLER - attached);
		}
		return available;
	}

	/**
	 * Adds count SCSI controllers to the VM, each on the lowest bus that is not in usedBusNumbers and
	 * with a key above maxDeviceKey, and waits for the reconfiguration. The new controllers take the
	 * type and bus sharing of template; without a template they are LSI Logic SAS controllers that
	 * share no bus.
	 */
	public static void addScsiControllers(VirtualMachineDeviceManager manager, int maxDeviceKey, List<Integer> usedBusNumbers,
			int count, @N VirtualSCSIController template) throws Exception {
		List<VirtualDeviceConfigSpec> changes = new ArrayList<>();
		int key = maxDeviceKey;
		// The loop stops after bus 3 even if fewer than count controllers were made. Asking for
		// more controllers than there are free buses adds only as many as fit, with no error.
		for (int bus = 0; bus < MAX_CONTROLLERS && changes.size() < count; bus++) {
			if (usedBusNumbers.contains(bus)) {
				continue;
			}
			VirtualSCSIController controller = template == null ? new VirtualLsiLogicSASController()
					: template.getClass().getDeclaredConstructor().newInstance();
			// Keys count upward from maxDeviceKey. With maxDeviceKey 1000, used buses [0, 2] and
			// count 2, the new controllers get bus 1 with key 1001 and bus 3 with key 1002.
			controller.setKey(++key);
			controller.setBusNumber(bus);
			controller.setSharedBus(template == null || template.getSharedBus() == null ? VirtualSCSISharing.noSharing
					: template.getSharedBus());

			VirtualDeviceConfigSpec change = new VirtualDeviceConfigSpec();
			change.setOperation(VirtualDeviceConfigSpecOperation.add);
			change.setDevice(controller);
			changes.add(change);
		}
		// With count 0, or all four buses in use, no task is started.
		if (changes.isEmpty()) {
			return;
		}

		VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
		spec.setDeviceChange(changes.toArray(new VirtualDeviceConfigSpec[0]));
		Task task = manager.getVM().reconfigVM_Task(spec);
		// Any result other than success, compared without regard to case, throws. The fault's
		// message is appended when the task info carries one.
		if (!Task.SUCCESS.equalsIgnoreCase(task.waitForTask())) {
			LocalizedMethodFault error = task.getTaskInfo().getError();
			throw new IllegalStateException("Adding SCSI controllers to " + manager.getVM().getName() + " failed"
					+ (error == null ? "" : ": " + error.getLocalizedMessage()));
		}
	}
}
