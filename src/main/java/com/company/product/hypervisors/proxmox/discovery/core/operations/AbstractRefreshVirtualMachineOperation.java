package com.company.product.hypervisors.proxmox.discovery.core.operations;

import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.services.core.progress.StopListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A fair Semaphore allocated for each target host limits the number of concurrent VM refreshes on that host to 3.
 * 
 * For each refresh request, the system will try to acquire a permit from the semaphore of the host.
 * 
 * If it fails to get a permit it keeps retrying until it gets one, the stop listener reports a stop or the thread is
 * interrupted. If it gets a permit, it is expected to release it once the refresh is done.
 * 
 */
public class AbstractRefreshVirtualMachineOperation extends AbstractProxmoxDiscoveryOperation {
	/**
	 * The actual synchronization lock
	 */
	private static final Object LOCK = new Object();
	/**
	 * The key is the target host name. This allows us to be working at host level
	 */
	private static final Map<String, Semaphore> semaphores = new HashMap<String, Semaphore>();
	/**
	 * The number of VM discoveries allowed at any given time on a host
	 */
	private static final int MAX_VM_DISCOVERIES_PER_HOST = 3;

	/**
	 * Returns true only when a permit was taken, even if a stop was reported after acquiring.
	 * Callers must call releaseLock exactly when this returns true, or the host's permit count
	 * drifts.
	 */
	protected boolean waitForLock(String targetHostname, StopListener stopListener){
		Semaphore semaphore;
		// The map is a plain HashMap, so lookup and insert stay under LOCK. Two threads asking for
		// the same new host must get the same semaphore.
		synchronized (LOCK) {
			semaphore =  semaphores.get(targetHostname);
			if(semaphore==null){
				semaphores.put(targetHostname, semaphore = new Semaphore(MAX_VM_DISCOVERIES_PER_HOST, true));
			}
		}
		boolean acquired = false;
		while(!acquired){
			try {
				// The wait is bounded at 5 seconds so the stop listener is checked between
				// attempts instead of blocking indefinitely.
				acquired = semaphore.tryAcquire(ProxmoxConstants.TIMEOUT_LOCK_VM_REFRESH_INTERVAL, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				alerter.error(e);
				// Restores the interrupt flag for callers, and returns false because no permit was
				// taken.
				Thread.currentThread().interrupt();
				break;
			}
			if(stopListener.isStopped()){
				break;
			}
		}
		return acquired;
	}
	
	/**
	 * Does nothing for a host never passed to waitForLock. A release without a matching acquire
	 * would raise the host's limit above 3.
	 */
	protected void releaseLock(String targetHostname){
		synchronized (LOCK) {
			Semaphore semaphore =  semaphores.get(targetHostname);
			if(semaphore!=null){
				semaphore.release();
			}
		}
	}
}
