/*
 * Re-IPs a recovered target VM by running a guest script that rewrites its static network settings
 * while its network cards are kept off the network. The run method checks that re-IP is enabled
 * and that a credential and a target VM are set, then opens a vSphere session. It clears
 * start-connected on each card that has it, powers the VM on, waits for tools and hands off to
 * reip, which applies the best matching rule to each static guest configuration. Nested finally
 * blocks power the VM off, restore start-connected on the recorded cards and log out, so skips,
 * stops and caught errors still leave the cards as they were found.
 */
package com.company.product.hypervisors.vmware.job.run.action.siteRecovery;

import com.company.product.hypervisors.shared.vmware.event.EventError107;
import com.company.product.hypervisors.shared.vmware.guest.call.GuestProgramExecutionResponse;
import com.company.product.hypervisors.shared.vmware.scriptExecution.ErrorProcessor;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareVmInfo;
import com.company.product.hypervisors.vmware.job.run.action.reip.VmwareVmReIpService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.hypervisors.vmware.util.WaitForToolsResponse;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.reip.core.model.ReIpRule;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError105;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;
import com.company.product.services.job.run.processing.service.reip.GuestNetworkConfiguration;
import com.company.product.services.job.run.processing.service.reip.VmReipServiceException;
import com.company.product.utils.CommonUtils;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineToolsStatus;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Special component to Run Guest Script on actual target VM. Network cards of the target VMware VM are
 * disconnected, the VM is powered on, we wait for ready for program execution, then run the re-ip script,
 * power off and reconnect the network cards again
 */
@Component("SiteRecoveryVmwareReIpTargetVm")
@Scope("prototype")
public class SiteRecoveryReIpTargetVm extends AbstractActionItemRunAction
	implements SupportsMainSiteRecoveryActionItemRun {

	// ********************************************************
	// ************** services
	// ********************************************************
	
	 @Autowired
	 private VmwareVmReIpService vmwareVmReIpService;
	  
	 /**
	  * Receives every exception caught inside the power-on and re-IP block, together with the
	  * target VM, and reports it under the re-IP label.
	  */
	 @Autowired
	 @Qualifier("VmwareErrorProcessor")
	 private ErrorProcessor errorProcessor;
	 
	// ********************************************************
	// ************** run
	// ********************************************************
	
	@Override
	public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
		// Declared before the outer try so that the inner catch can pass it to the error
		// processor; it is set before that inner block starts.
		VirtualMachine targetVm = null;
		try {
			Job job = request.getJobRunContext().getJob();
			SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());

			// When re-IP is not enabled nothing is touched and control falls through to the
			// skipped response after this block.
			if (vmwareVmReIpService.isReipEnabled(job, actionObject)) {
				// Both the re-IP credential and the target VM are required; either one missing
				// gives an info message and a skip, before any session is opened.
				if (actionObject.getReipCredentialVid() == null) {
					alerter.l7info("vmware.services.jobrunner.job.action.reip.skip.no.credentials");
					return RunSiteRecoveryActionItemResponse.skipped();
				}
				if (actionObject.getTargetVid() == null) {
					alerter.l7info("vmware.services.jobrunner.job.action.reip.skip.no.target.vm");
					return RunSiteRecoveryActionItemResponse.skipped();
				}
				targetVm = InventoryUtils.getExisting(gr, actionObject.getTargetVid());
				VmwareVmInfo vmInfo = VmwareUtils.toVmInfo(gr, targetVm);

				// NICs that start connected are disconnected on the target (state restored at the end):
				
				com.vmware.vim25.mo.VirtualMachine vmwareVm = null;
				// Stays null when creating the session, looking up the VM or reconfiguring the
				// cards throws, and the finally block relies on that to skip power-off and
				// reconnect.
				List<VirtualEthernetCard> disconnectedNetworkCards = null;
				ServiceInstance si = null;
				try {
					si = VmwareUtils.createServiceInstance(vmInfo.getHostInfo());
					vmwareVm = VmwareUtils.createVm(vmInfo.getMorId(), si);
					// Must run before power-on so the cards are not connected when the guest boots
					// with its recovered addresses.
					disconnectedNetworkCards = disconnectNetworkCards(vmwareVm);
					
					// power on and wait for readiness
					Task powerOnTask = vmwareVm.powerOnVM_Task(null);
					// Blocks until vSphere ends the task; any end state other than success throws,
					// which the inner catch turns into a skip while the finally block still
					// restores the cards.
					powerOnTask.waitForTask();
					TaskInfo taskInfo = powerOnTask.getTaskInfo();
					if (taskInfo.getState() != TaskInfoState.success) {
						throw new VmReipServiceException(Lang.get("vmware.services.jobrunner.job.action.reip.failed.cannot.power.on"));
					}
					WaitForToolsResponse waitForToolsResponse =
						VmwareUtils.waitForTools(request.getActionItemContext().getProgressListener(), vmwareVm);
					// Each outcome leaves through return or throw, so the finally cleanup runs in
					// every branch.
					switch (waitForToolsResponse.getResult()) {
					case STOPPED:
						return RunSiteRecoveryActionItemResponse.stopped();
					case TIMEOUT:
						throw new VmReipServiceException(Lang.get("vmware.services.jobrunner.job.action.reip.failed.timeout"));
					case RUNNING:
						GuestInfo info = vmwareVm.getGuest();
						VirtualMachineToolsStatus toolsStatus = info.getToolsStatus();
						// Tools running but not in the ok state: the alarm carries the status name
						// and version status, with the "n/a" text for empty values, and the item
						// is skipped without running the script.
						if (!toolsStatus.equals(VirtualMachineToolsStatus.toolsOk)) {
							String NA = Lang.get("common.na");
							String toolsVersionStatus = info.getToolsVersionStatus();
							alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
								new EventError107(Lang.get("common.reip"), vmwareVm.getName(),
									CommonUtils.firstNonEmpty(toolsStatus.name(), NA),
									CommonUtils.firstNonEmpty(toolsVersionStatus, NA)));
							return RunSiteRecoveryActionItemResponse.skipped();
						}

						// guest ready:
						return reip(request.getJobRunContext(), job, actionObject, targetVm);
					case NOT_RUNNING:
						
						// tools are not running in the guest: report the tools state and skip
						
						info = vmwareVm.getGuest();
						String toolsRunning = null;
						String toolsVersion = null;
						if (info != null) {
							toolsRunning = info.getToolsRunningStatus();
							toolsVersion = info.getToolsVersionStatus();
						}

						String NA = Lang.get("common.na");
						alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
							new EventError107(Lang.get("common.reip"),
							vmwareVm.getName(),
							toolsRunning == null ? NA : CommonUtils.firstNonEmpty(toolsRunning, NA),
							toolsVersion == null ? NA : CommonUtils.firstNonEmpty(toolsVersion, NA)));

						return RunSiteRecoveryActionItemResponse.skipped();
					default:
						// Covers any other tools-wait result; the exception is handled by the
						// inner catch like any other.
						throw new FeatureNotSupportedException("unsupported result " + waitForToolsResponse.getResult());
					}
				} catch (Exception e) {
					
					// we put alarm and go further
					
					errorProcessor.processException(e, targetVm, Lang.get("common.reip"));
					return RunSiteRecoveryActionItemResponse.skipped();
				} finally {
					try {
						if (vmwareVm != null && disconnectedNetworkCards != null) { // means we were able to reconfig - so were able to disconnect NCs
							// Runs even when the list is empty, so the VM is powered off in that
							// case too; reconnect then returns without a task.
							VmwareUtils.powerOffProperly(vmwareVm);
							reconnectNetworkCards(vmwareVm, disconnectedNetworkCards);
						}
					} finally {
						// The inner finally makes sure the session is logged out even when
						// power-off or reconnect throws; such an exception then reaches the outer
						// catch.
						if (si != null) {
							si.getServerConnection().logout();
						}
					}
				}
			}
			
			// Reached only when re-IP is disabled for this job and object.
			return RunSiteRecoveryActionItemResponse.skipped();
		} catch (Throwable t) {
			alerter.error(t);
			// Failures outside the inner catch, such as errors during cleanup, are marked as not
			// retryable.
			return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
		}
	}
	
	/**
	 * Loads the job's rules, the credential and the target VM's static guest network
	 * configurations, then runs one guest script per configuration that has a matching rule. It
	 * returns succeeded only when the loop ends without a stop or a script error, and the first
	 * script error throws and ends the loop.
	 */
	private RunSiteRecoveryActionItemResponse reip(
		JobRunContext jobRunContext, Job job, SourceObject actionObject, VirtualMachine targetVm) throws Exception {
		// we are here because reip credential is assigned
		// we are here because the VM on target is ready for script execution
		List<ReIpRule> reIpRules = vmwareVmReIpService.collectReipRules(job);
		Credential credential = InventoryUtils.getExisting(gr, actionObject.getReipCredentialVid());
		List<GuestNetworkConfiguration> targetGncs = vmwareVmReIpService.collectStaticGuestNetworkConfigurations(targetVm);
		// A VM with no static configuration gets an EventError105 alarm and is skipped, because
		// there is nothing to rewrite.
		if (targetGncs.isEmpty()) {
			alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
				new EventError105(Lang.get("common.reip"), targetVm.getName(),
					Lang.get("services.jobrunner.job.action.reip.no.static.ip")));
			return RunSiteRecoveryActionItemResponse.skipped();
		} else {
			alerter.l7info("vmware.services.jobrunner.job.action.reip.starting", reIpRules.size(), targetGncs.size());
		}
		for (GuestNetworkConfiguration targetGnc : targetGncs) {
			// Checked before each configuration, so a stop during the loop leaves the
			// configurations already handled in their new state.
			if (jobRunContext.isStopped()) {
				return RunSiteRecoveryActionItemResponse.stopped();
			}
			ReIpRule matchingReipRule = vmwareVmReIpService.findBestMatchingReipRule(targetGnc, reIpRules);
			if (matchingReipRule != null) {
				alerter.l7info("vmware.services.jobrunner.job.action.reip.best.rule",
					targetGnc.getIpAddress(), matchingReipRule.toString());
				GuestProgramExecutionResponse response = vmwareVmReIpService.configureGuestNetworkConfiguration(
					targetVm, credential, targetGnc, matchingReipRule);
				// A null message means the script worked; otherwise the message key is filled in
				// with the old address and the address the rule derives from it, and the loop
				// stops with an exception.
				String errorMessage = VmwareUtils.detectReipError(response);
				if (errorMessage != null) {
					String sourceIpAddress = targetGnc.getIpAddress();
					String targetIpAddress = vmwareVmReIpService.createTargetIpAddress(sourceIpAddress, matchingReipRule);
					throw new VmReipServiceException(Lang.get(errorMessage, sourceIpAddress, targetIpAddress));
				}
			} else {
				// Configurations with no matching rule are only logged as address/mask and left
				// unchanged; they do not fail the item.
				alerter.l7info("vmware.services.jobrunner.job.action.reip.no.rule", targetGnc.getIpAddress() + "/" + targetGnc.getSubnetMask());
			}
		}
		return RunSiteRecoveryActionItemResponse.succeeded();
	}

	/**
	 * Gathers every Ethernet card whose start-connected flag is set, clears the flag on that
	 * device object and sends all changes in one reconfigure task. For example, with three cards
	 * of which two start connected, two edit specs are sent and those two cards are returned. When
	 * the task fails it throws, so run never receives the list and does not reconnect.
	 */
	private List<VirtualEthernetCard> disconnectNetworkCards(com.vmware.vim25.mo.VirtualMachine vmwareVm) throws Exception {
		List<VirtualDeviceConfigSpec> specs = new ArrayList<VirtualDeviceConfigSpec>();

		VirtualDevice[] devices = vmwareVm.getConfig().getHardware().getDevice();
		List<VirtualEthernetCard> disconnectedNetworkCards = new ArrayList<VirtualEthernetCard>();
		for (VirtualDevice device : devices) {
			if (device instanceof VirtualEthernetCard) {
				if (device.getConnectable().isStartConnected()) {
					VirtualDeviceConfigSpec nicSpec = new VirtualDeviceConfigSpec();

					// The flag is changed on the same device object that is later passed to
					// reconnect, which sets it back on that object.
					device.getConnectable().setStartConnected(false);
					
					nicSpec.setDevice(device);
					nicSpec.setOperation(VirtualDeviceConfigSpecOperation.edit);

					specs.add(nicSpec);
					disconnectedNetworkCards.add((VirtualEthernetCard)device);
				}
			}
		}
		// With no card starting connected, no task is sent and an empty list is returned.
		if (!specs.isEmpty()) {
			VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec();
			vmConfigSpec.setDeviceChange(specs.toArray(new VirtualDeviceConfigSpec[specs.size()]));
			Task task = vmwareVm.reconfigVM_Task(vmConfigSpec);
			String state = task.waitForTask();
			if (!Task.SUCCESS.equalsIgnoreCase(state)) {
				throw new VmReipServiceException("Reconfiguration of network cards failed: " + state);
			}
		}

		return disconnectedNetworkCards;
	}

	private void reconnectNetworkCards(com.vmware.vim25.mo.VirtualMachine vmwareVm, List<VirtualEthernetCard> disconnectedNetworkCards) throws Exception {
		// An empty list needs no reconfigure task, which matches the case where disconnect sent
		// none.
		if (disconnectedNetworkCards == null || disconnectedNetworkCards.isEmpty()) {
			return;
		}
		List<VirtualDeviceConfigSpec> specs = new ArrayList<VirtualDeviceConfigSpec>();
		
		for (VirtualEthernetCard disconnectedNetworkCard : disconnectedNetworkCards) {
			VirtualDeviceConfigSpec nicSpec = new VirtualDeviceConfigSpec();

			// Only the cards recorded by disconnect are set back; cards that did not start
			// connected stay as they were.
			disconnectedNetworkCard.getConnectable().setStartConnected(true);
			
			nicSpec.setDevice(disconnectedNetworkCard);
			nicSpec.setOperation(VirtualDeviceConfigSpecOperation.edit);

			specs.add(nicSpec);
		}
		
		VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec();
		vmConfigSpec.setDeviceChange(specs.toArray(new VirtualDeviceConfigSpec[specs.size()]));
		Task task = vmwareVm.reconfigVM_Task(vmConfigSpec);
		String state = task.waitForTask();
		if (!Task.SUCCESS.equalsIgnoreCase(state)) {
			throw new VmReipServiceException("Reconfiguration of network cards failed: " + state);
		}
	}
}
