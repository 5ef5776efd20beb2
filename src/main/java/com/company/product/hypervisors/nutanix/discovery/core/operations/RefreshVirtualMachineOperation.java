package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshVirtualMachineRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshVirtualMachinesRequest;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.VmDiscoveryRequest;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
import com.company.product.libs.nutanix.model.VirtualMachineConfig;
import com.company.product.libs.nutanix.service.NutanixService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.progress.StopListener;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.springframework.stereotype.Component;

@Component("NutanixRefreshVirtualMachineOperation")
public class RefreshVirtualMachineOperation extends AbstractRefreshVirtualMachineOperation {

	/**
	 * Refreshes one VM. Exceptions from doRun reach the caller unchanged.
	 */
	public void run(RefreshVirtualMachineRequest request) throws NutanixDiscoveryServiceException {
		doRun(request.getVirtualMachine(), request.getStopListener());
	}
	
	/**
	 * VMs are refreshed one by one, and the first failure stops the batch, so later VMs are not
	 * refreshed. Every throwable is wrapped here, so a NutanixDiscoveryServiceException from doRun
	 * ends up wrapped a second time.
	 */
	public void run(RefreshVirtualMachinesRequest request) throws NutanixDiscoveryServiceException {
		try{
			for (VirtualMachine vm : request.getVirtualMachines()){
				doRun(vm, request.getStopListener());
			}
		}catch(Throwable t) {
			throw new NutanixDiscoveryServiceException(t);
		}
	}

	/**
	 * The refresh runs only while the lock keyed by the host's hostname is held. If waitForLock
	 * returns false, the VM is skipped without an error.
	 */
	private void doRun(final VirtualMachine virtualMachine, final StopListener stopListener)  throws NutanixDiscoveryServiceException{
		VirtualMachine vm;
		// This starts false so that the finally block releases nothing when reattach or service
		// creation fails before the lock is taken.
		boolean locked = false;
		String targetHostname = null;
		try{
			vm = gr.readAndReturn(new ExecuteAndReturnClosure() {

				@Override
				public <T> T execute() throws Exception {
					VirtualMachine localVm = gr.reattach(virtualMachine);
					gr.initialize(localVm.getHost());
					return (T) localVm;
				}
			});
			
			// try-with-resources closes the service before the finally block releases the lock.
			try (NutanixService nutanixService = NutanixUtils.createNutanixService(gr, vm)){
				targetHostname = vm.getHost().getHostname();
				
				locked = waitForLock(targetHostname, stopListener);
				if(locked){
					this.doRefresh(vm, nutanixService);
				}
			}
		}catch(NutanixDiscoveryServiceException t) {
			// Rethrown as is, so it is not wrapped twice.
			throw t;
		}catch(Throwable t) {
			throw new NutanixDiscoveryServiceException(t);
		}finally {
			if(locked){
				this.releaseLock(targetHostname);
			}
		}
	}

	/**
	 * Sets the VM's condition from a lookup by host API id and vmId. A different UUID on the
	 * returned config means the vmId now names another VM. That case is NOT_FOUND with no
	 * owner-node recheck.
	 */
	private void doRefresh(final VirtualMachine vm, final NutanixService nutanixService) throws NutanixDiscoveryServiceException {
		try{
			VirtualMachineConfig nutanixVmConfig = null;
			Hierarchical.CONDITION condition;
			
			boolean doubleCheckNotFound = true;
			try{
				nutanixVmConfig = NutanixUtils.createVm(vm.getHost().getApiHostId(), vm.getVmId(), nutanixService);
				if(!vm.getUuid().equals(nutanixVmConfig.getUuid())) {
					condition = Hierarchical.CONDITION.NOT_FOUND;
					doubleCheckNotFound = false;
				}
				else {
					condition = Hierarchical.CONDITION.NORMAL;
				}
			}catch(Throwable t) {
				this.alerter.error(t);
				// The condition is stored at once. Only NOT_FOUND goes on to the clustered
				// recheck; any other condition aborts.
				condition = NutanixUtils.resolveCondition(t);
				this.markAs(vm, condition);
				if(condition != Hierarchical.CONDITION.NOT_FOUND) {
					throw new NutanixDiscoveryServiceException(t);
				}
			}
			
			// The owner node is looked up again only after a thrown not-found on a clustered VM.
			// Because of short-circuiting, refreshVmOwnerNode is called only in that case.
			if(doubleCheckNotFound && condition == Hierarchical.CONDITION.NOT_FOUND && vm.getClustered() && virtualMachineService.refreshVmOwnerNode(nutanixService, vm)){
				try{
					// The API host id is read through a fresh reattach, not from the passed-in vm,
					// so the owner node set by refreshVmOwnerNode is the one queried.
					final String newNodeId = gr.readAndReturn(new ExecuteAndReturnClosure() {

						@Override
						public <T> T execute() throws Exception {
							VirtualMachine localVm = gr.reattach(vm);
							return (T) localVm.getHost().getApiHostId();
						}
					});
					nutanixVmConfig = NutanixUtils.createVm(newNodeId, vm.getVmId(), nutanixService);					
					condition = Hierarchical.CONDITION.NORMAL;
				}catch(Throwable t) {
					this.alerter.error(t);
					condition = NutanixUtils.resolveCondition(t);
					this.markAs(vm, condition);
					if(condition != Hierarchical.CONDITION.NOT_FOUND) {
						throw new NutanixDiscoveryServiceException(t);
					}
				}
			}
			
			// A discovery failure marks the VM INACCESSIBLE, whatever condition resolveCondition
			// would give.
			if(condition == Hierarchical.CONDITION.NORMAL) {
				try{
					// The anonymous closure below can only capture an effectively final variable.
					final VirtualMachineConfig finalNutanixVm = nutanixVmConfig;
					VmDiscoveryRequest discoveryRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {

						@Override
						public <T> T execute() throws Exception {
							VirtualMachine localVm = gr.reattach(vm);
							NutanixDiscoveryItem di = gr.reattach(localVm.getDiscoveryItem());
							NutanixHost host = gr.reattach(localVm.getHost());
							DateTime startTime = DatetimeUtils.getCurrentDatetime();
							return (T) new VmDiscoveryRequest(di, host, finalNutanixVm, startTime);
						}
					});
					virtualMachineService.discover(discoveryRequest);
				}catch(Throwable t){
					this.markAs(vm, Hierarchical.CONDITION.INACCESSIBLE);
					throw new NutanixDiscoveryServiceException(t);
				}
			}
			else{
				// After a UUID mismatch this is the only place the condition is stored. After a
				// thrown not-found it writes the same condition again with a new timestamp.
				this.markAs(vm, condition);
			}
		}catch(NutanixDiscoveryServiceException t) {
			throw t;
		}catch(Throwable t) {
			throw new NutanixDiscoveryServiceException(t);
		}
	}

	/**
	 * Stamps the update time together with the condition, on the reattached instance.
	 */
	private void markAs(final VirtualMachine virtualMachine, final Hierarchical.CONDITION condition) throws Exception{
		this.gr.write(() -> {
			final VirtualMachine vmLocal = gr.reattach(virtualMachine);
			vmLocal.setUpdated(DatetimeUtils.getCurrentDatetime()).setCondition(condition);
		});
	}
}
