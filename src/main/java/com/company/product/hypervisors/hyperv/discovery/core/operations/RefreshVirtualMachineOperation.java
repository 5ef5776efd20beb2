/*
 * Refreshes one VM or a list of VMs against Hyper-V. Each VM is reattached in a read closure and
 * the per-host lock is taken. Then the VM's instance is looked up: on success its content is
 * discovered through a VmDiscoveryRequest; otherwise its condition and update time are stored
 * through markAs. A clustered VM that is not found gets one retry after its owner node is
 * refreshed. The lock is released in a finally block whenever it was taken.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshVirtualMachineRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshVirtualMachinesRequest;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.VmDiscoveryRequest;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.progress.StopListener;
import com.company.product.utils.DatetimeUtils;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;

import org.joda.time.DateTime;
import org.springframework.stereotype.Component;

/**
 * waitForLock, releaseLock, gr, alerter and virtualMachineService are not declared here. They come
 * from AbstractRefreshVirtualMachineOperation.
 */
@Component("HypervRefreshVirtualMachineOperation")
public class RefreshVirtualMachineOperation extends AbstractRefreshVirtualMachineOperation {

	/**
	 * Refreshes one VM. Exceptions from doRun reach the caller unchanged.
	 */
	public void run(RefreshVirtualMachineRequest request) throws HypervDiscoveryServiceException {
		doRun(request.getVirtualMachine(), request.getStopListener());
	}
	
	/**
	 * VMs are refreshed one by one, and the first failure stops the batch, so later VMs are not
	 * refreshed. Every throwable is wrapped here, so a HypervDiscoveryServiceException from doRun
	 * ends up wrapped a second time.
	 */
	public void run(RefreshVirtualMachinesRequest request) throws HypervDiscoveryServiceException {
		try{
			// Example: for the list a, b, c, a failure on b leaves a refreshed, b with whatever
			// markAs stored before the throw, and c never run.
			for (VirtualMachine vm : request.getVirtualMachines()){
				doRun(vm, request.getStopListener());
			}
		}catch(Throwable t) {
			throw new HypervDiscoveryServiceException(t);
		}
	}

	/**
	 * The refresh runs only while the lock keyed by the host's hostname is held. If waitForLock
	 * returns false, the VM is skipped without an error.
	 */
	private void doRun(final VirtualMachine virtualMachine, final StopListener stopListener)  throws HypervDiscoveryServiceException{
		VirtualMachine vm;
		// This starts false so that the finally block releases nothing when reattach or service
		// creation fails before the lock is taken.
		boolean locked = false;
		String targetHostname = null;
		try{
			// The host is initialized in the same read as the reattach, before its hostname is
			// used as the lock key.
			vm = gr.readAndReturn(new ExecuteAndReturnClosure() {

				@Override
				public <T> T execute() throws Exception {
					VirtualMachine localVm = gr.reattach(virtualMachine);
					gr.initialize(localVm.getHost());
					return (T) localVm;
				}
			});
			
			// Refreshes of one host are throttled by a per-host semaphore.
			targetHostname = vm.getHost().getHostNameOrIp();
			locked = waitForLock(targetHostname, stopListener);
			if(locked){
				this.doRefresh(vm);
			}
		}catch(HypervDiscoveryServiceException t) {
			throw t;
		}catch(Throwable t) {
			throw new HypervDiscoveryServiceException(t);
		}finally {
			// Releasing only when locked keeps the per-host count balanced: a skipped VM never
			// releases a permit it did not take.
			if(locked){
				this.releaseLock(targetHostname);
			}
		}
	}

	/**
	 * Sets the VM's condition from a lookup of its instance id on its host. A clustered VM that
	 * is not found there is looked for on the node that owns it now.
	 */
	private void doRefresh(final VirtualMachine vm) throws HypervDiscoveryServiceException {
		try{
			// Stays null unless a createVm call succeeds. It is used only when condition is
			// NORMAL.
			Msvm_ComputerSystem hypervVm = null;
			Hierarchical.CONDITION condition;
			
			try{
				hypervVm = HypervUtils.createVm(gr, vm);
				condition = Hierarchical.CONDITION.NORMAL;
			}catch(Throwable t) {
				this.alerter.error(t);
				// The condition is stored at once. Only NOT_FOUND goes on to the clustered
				// recheck; any other condition aborts.
				condition = HypervUtils.resolveCondition(t);
				// markAs runs before the rethrow, so the condition is stored even when the refresh
				// fails.
				this.markAs(vm, condition);
				if(condition != Hierarchical.CONDITION.NOT_FOUND) {
					throw new HypervDiscoveryServiceException(t);
				}
			}
			
			// The owner node is looked up again only after a thrown not-found on a clustered VM.
			// Because of short-circuiting, refreshVmOwnerNode is called only in that case.
			if(condition == Hierarchical.CONDITION.NOT_FOUND && vm.getClustered() && virtualMachineService.refreshVmOwnerNode(vm)){
				// Reached only when refreshVmOwnerNode returned true. Example: a clustered VM that
				// moved to another node is not found at first. The owner node is refreshed, this
				// second lookup finds it, so condition becomes NORMAL and discovery runs.
				try{
					// The VM now hangs under the node that owns it, so it is read from there.
					hypervVm = HypervUtils.createVm(gr, vm);
					condition = Hierarchical.CONDITION.NORMAL;
				}catch(Throwable t) {
					this.alerter.error(t);
					// A second not-found leaves condition at NOT_FOUND, so execution falls through
					// to the else branch below.
					condition = HypervUtils.resolveCondition(t);
					this.markAs(vm, condition);
					if(condition != Hierarchical.CONDITION.NOT_FOUND) {
						throw new HypervDiscoveryServiceException(t);
					}
				}
			}
			
			// A discovery failure marks the VM INACCESSIBLE, whatever condition resolveCondition
			// would give.
			if(condition == Hierarchical.CONDITION.NORMAL) {
				try{
					// The anonymous closure below can only capture an effectively final variable.
					final Msvm_ComputerSystem finalHypervVm = hypervVm;
					// The request is built in its own read closure, separate from the one in
					// doRun. The VM, its discovery item and its host are reattached again here,
					// and a new start time is taken.
					VmDiscoveryRequest discoveryRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {

						@Override
						public <T> T execute() throws Exception {
							VirtualMachine localVm = gr.reattach(vm);
							HypervDiscoveryItem di = gr.reattach(localVm.getDiscoveryItem());
							HypervHost host = gr.reattach(localVm.getHost());
							DateTime startTime = DatetimeUtils.getCurrentDatetime();
							return (T) new VmDiscoveryRequest(di, host, finalHypervVm, startTime, false);
						}
					});
					// Discovery runs outside the read closure, after the request has been built.
					virtualMachineService.discover(discoveryRequest);
				}catch(Throwable t){
					// If markAs throws here, that exception replaces the discovery failure and is
					// wrapped by the outer catch.
					this.markAs(vm, Hierarchical.CONDITION.INACCESSIBLE);
					throw new HypervDiscoveryServiceException(t);
				}
			}
			else{
				// After a thrown not-found this writes the same condition again with a new
				// timestamp.
				this.markAs(vm, condition);
			}
		}catch(HypervDiscoveryServiceException t) {
			// Already the declared type, so it passes through without another wrap.
			throw t;
		}catch(Throwable t) {
			throw new HypervDiscoveryServiceException(t);
		}
	}

	/**
	 * Stamps the update time together with the condition, on the reattached instance.
	 */
	private void markAs(final VirtualMachine virtualMachine, final Hierarchical.CONDITION condition) throws Exception{
		this.gr.write(() -> {
			final VirtualMachine vmLocal = gr.reattach(virtualMachine);
			// Both setters chain on the reattached instance, and no save call is made inside the
			// write.
			vmLocal.setUpdated(DatetimeUtils.getCurrentDatetime()).setCondition(condition);
		});
	}
}
