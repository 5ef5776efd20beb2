/*
 * Limits how many VM refreshes run at once against each target host, and lets subclasses stamp the
 * update time and condition on VMs. A caller takes a permit with waitForLock, does its refresh,
 * then returns the permit with releaseLock under the same host name. The semaphore map is static,
 * so the limit holds across every instance of every subclass.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.progress.StopListener;
import com.company.product.utils.DatetimeUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A fair Semaphore allocated for each target host limits the number of concurrent VM refreshes on
 * that host to 3.
 *
 * For each refresh request, the system will try to acquire a permit from the semaphore of the
 * host. If it fails to get a permit it keeps retrying until it gets one, the stop listener reports
 * a stop or the thread is interrupted. If it gets a permit, it is expected to release it once the
 * refresh is done.
 */
public abstract class AbstractRefreshVirtualMachineOperation extends AbstractVmwareDiscoveryOperation {

	/**
	 * Guards the HashMap, which is not thread-safe; it is held only while looking up or creating a
	 * semaphore, never while waiting for a permit.
	 */
	private static final Object LOCK = new Object();

	/**
	 * The key is the host name of the vCenter or ESXi host.
	 */
	private static final Map<String, Semaphore> semaphores = new HashMap<String, Semaphore>();

	private static final int MAX_VM_DISCOVERIES_PER_HOST = 3;

	/**
	 * Returns true only when a permit was taken. Callers must call releaseLock exactly when this
	 * returns true.
	 */
	protected boolean waitForLock(String targetHostname, @N StopListener stopListener) {
		Semaphore semaphore;
		synchronized (LOCK) {
			semaphore = semaphores.get(targetHostname);
			if (semaphore == null) {
				// Entries are never removed, so each distinct host name keeps its semaphore for
				// the life of the class.
				semaphores.put(targetHostname, semaphore = new Semaphore(MAX_VM_DISCOVERIES_PER_HOST, true));
			}
		}
		boolean acquired = false;
		while (!acquired) {
			try {
				// Each attempt waits at most the configured interval, so a stop is noticed within
				// about one interval; with a null stopListener the loop ends only on a permit or
				// an interrupt.
				acquired = semaphore.tryAcquire(VmwareConstants.TIMEOUT_LOCK_VM_REFRESH_INTERVAL, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				alerter.error(e);
				// Restores the interrupt flag that the exception cleared; the method then returns
				// false, so no release is owed.
				Thread.currentThread().interrupt();
				break;
			}
			if (!acquired && stopListener != null && stopListener.isStopped()) {
				break;
			}
		}
		return acquired;
	}

	protected void releaseLock(String targetHostname) {
		synchronized (LOCK) {
			Semaphore semaphore = semaphores.get(targetHostname);
			if (semaphore != null) {
				// Semaphore.release adds a permit even when none was taken, so an extra release
				// would let more than three refreshes run on that host.
				semaphore.release();
			}
		}
	}

	/**
	 * Stamps the update time together with the condition, on the reattached instance.
	 */
	protected void markAs(final VirtualMachine virtualMachine, final Hierarchical.CONDITION condition) throws Exception {
		gr.write(() -> {
			final VirtualMachine vmLocal = gr.reattach(virtualMachine);
			vmLocal.setUpdated(DatetimeUtils.getCurrentDatetime()).setCondition(condition);
		});
	}

	protected void markAs(final Collection<VirtualMachine> virtualMachines, final Hierarchical.CONDITION condition) throws Exception {
		// All VMs are updated inside one write call, and the time is read per VM, so their stamps
		// can differ slightly.
		gr.write(() -> {
			for (VirtualMachine virtualMachine : virtualMachines) {
				final VirtualMachine vmLocal = gr.reattach(virtualMachine);
				vmLocal.setUpdated(DatetimeUtils.getCurrentDatetime()).setCondition(condition);
			}
		});
	}
}
