/*
 * Runs the re-IP step for the replica (target) VM of a source object in VMware failover and
 * failback jobs. run checks the job type and re-IP preconditions, opens a vSphere session, clears
 * start-connected on the VM's network cards, powers the VM on and waits for guest tools. When the
 * tools are running and report toolsOk, it hands off to reip, which applies the best matching
 * re-IP rule to each static guest network configuration. Once the cards have been edited, the
 * finally block powers the VM off, restores those same card objects and logs the session out.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject;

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
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError105;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.reip.GuestNetworkConfiguration;
import com.company.product.services.job.run.processing.service.reip.VmReipServiceException;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;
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
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(ReIpTargetVm.BEAN_NAME)
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class ReIpTargetVm extends AbstractJobObjectAction implements SupportsMainJoRun {

	public static final String BEAN_NAME = "VmwareReIpTargetVm";

	@Autowired
	private VmwareVmReIpService vmwareVmReIpService;

	@Autowired
	@Qualifier("VmwareErrorProcessor")
	private ErrorProcessor errorProcessor;

	/**
	 * run checks the job against only these three types through assertSupportedJob before it reads
	 * or changes anything.
	 */
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILOVER,
			Job.TYPE.REPLICA_FAILBACK, Job.TYPE.REAL_TIME_REPLICA_FAILOVER);

	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
		try {
			JobObjectRunContext jobObjectRunContext = request.getContext();
			Job job = jobObjectRunContext.getJob();
			SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
			assertSupportedJob(job, SUPPORTED_JOB_TYPE);

			// When re-IP is not enabled for this job and source object, nothing is touched and the
			// fall-through at the end returns skipped.
			if (vmwareVmReIpService.isReipEnabled(job, sourceObject)) {
				if (sourceObject.getReipCredentialVid() == null) {
					alerter.l7info("vmware.services.jobrunner.job.action.reip.skip.no.credentials");
					return RunJobObjectActionResponse.skipped();
				}

				if (sourceObject.getTargetVid() == null) {
					alerter.l7info("vmware.services.jobrunner.job.action.reip.skip.no.target.vm");
					return RunJobObjectActionResponse.skipped();
				}

				VirtualMachine targetVm = InventoryUtils.getExisting(gr, sourceObject.getTargetVid());

				VmwareVmInfo vmInfo = VmwareUtils.toVmInfo(gr, targetVm);

				// These are declared outside the try so that finally can tell how far setup got. A
				// null si means there is no session to log out. A null card list means
				// disconnectNetworkCards never returned, so the VM was never powered on and needs
				// no power-off or restore.
				ServiceInstance si = null;
				com.vmware.vim25.mo.VirtualMachine vmwareVm = null;
				List<VirtualEthernetCard> disconnectedNetworkCards = null;

				try {
					TransporterHost proxyTransporter = Objects.nonNull(vmInfo.getHostInfo())
							? vmInfo.getHostInfo().getProxyHostInfo()
							: null;

					si = VmwareUtils.createServiceInstance(vmInfo.getHostInfo());
					vmwareVm = VmwareUtils.createVm(vmInfo.getMorId(), si);
					// The cards are edited before power-on so the guest boots with them not
					// connected at start. The returned list, which may be empty, is what finally
					// restores.
					disconnectedNetworkCards = disconnectNetworkCards(vmwareVm);
					
					Task powerOnTask = vmwareVm.powerOnVM_Task(null);

					powerOnTask.waitForTask();
					TaskInfo taskInfo = powerOnTask.getTaskInfo();
					
					// A failed power-on goes to the catch below and is skipped. Because the card
					// list is already set, finally still powers the VM off and restores its cards.
					if (taskInfo.getState() != TaskInfoState.success) {
						throw new VmReipServiceException(
								Lang.get("vmware.services.jobrunner.job.action.reip.failed.cannot.power.on"));
					}

					WaitForToolsResponse waitForToolsResponse = VmwareUtils
							.waitForTools(request.getJobObjectRunListener().getProgressListener(), vmwareVm);

					// STOPPED returns stopped and TIMEOUT throws into the catch below. RUNNING
					// still checks tools health, and NOT_RUNNING raises an alarm and skips. Any
					// other result throws FeatureNotSupportedException, which the same catch
					// handles.
					switch (waitForToolsResponse.getResult()) {

					case STOPPED:
						return RunJobObjectActionResponse.stopped();

					case TIMEOUT:
						throw new VmReipServiceException(
								Lang.get("vmware.services.jobrunner.job.action.reip.failed.timeout"));

					case RUNNING:
						GuestInfo info = vmwareVm.getGuest();
						VirtualMachineToolsStatus toolsStatus = info.getToolsStatus();
						
						// Tools that run but do not report toolsOk still block re-IP. An
						// EventError107 alarm carries the VM name, tools status and version
						// status, with the localized n/a text as the second argument, and the
						// object is skipped rather than failed.
						if (!toolsStatus.equals(VirtualMachineToolsStatus.toolsOk)) {
							String NA = Lang.get("common.na");
							String toolsVersionStatus = info.getToolsVersionStatus();
							alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
									new EventError107(Lang.get("common.reip"), vmwareVm.getName(),
											CommonUtils.firstNonEmpty(toolsStatus.name(), NA),
											CommonUtils.firstNonEmpty(toolsVersionStatus, NA)));
							return RunJobObjectActionResponse.skipped();
						}
						
						// Returning from inside the try still runs finally, so the VM is powered
						// off and its cards are restored after reip finishes or throws.
						return reip(job, sourceObject, targetVm);

					case NOT_RUNNING:
						info = vmwareVm.getGuest();
						String toolsRunning = null, toolsVersion = null;

						// Guest info may be null here. Both values then stay null, and the alarm
						// uses the n/a text directly.
						if (info != null) {
							toolsRunning = info.getToolsRunningStatus();
							toolsVersion = info.getToolsVersionStatus();
						}

						String NA = Lang.get("common.na");
						alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
								new EventError107(Lang.get("common.reip"), vmwareVm.getName(), toolsRunning == null ? NA
										: CommonUtils.firstNonEmpty(toolsRunning, NA), toolsVersion == null ? NA
												: CommonUtils.firstNonEmpty(toolsVersion, NA)));
						return RunJobObjectActionResponse.skipped();

					default:
						throw new FeatureNotSupportedException("unsupported result " + waitForToolsResponse.getResult());
					}

				} catch (Exception e) {
					// Exceptions from setup, power-on, the tools wait or reip all end here. The
					// object is reported as skipped, not failed.
					errorProcessor.processException(e, targetVm, Lang.get("common.reip"));
					return RunJobObjectActionResponse.skipped();
				} finally {
					// Power-off also happens when the list is empty, as long as it was returned.
					// An exception thrown here replaces the pending return and reaches the outer
					// catch as a failed, non-retryable response.
					if (vmwareVm != null && disconnectedNetworkCards != null) {
						// poweroff
						VmwareUtils.powerOffProperly(vmwareVm);
						
						reconnectNetworkCards(vmwareVm, disconnectedNetworkCards);
					}

					if (si != null)
						si.getServerConnection().logout();
				}
			}
			// This is also the result when re-IP is disabled for the job or source object.
			return RunJobObjectActionResponse.skipped();
		} catch (Throwable t) {
			alerter.error(t);
			// Anything that escapes the inner handling, including assertSupportedJob and errors in
			// finally, ends as failed with retry turned off.
			return RunJobObjectActionResponse.failed(t).setCanRetry(false);
		}
	}

	/**
	 * Applies the rules one configuration at a time. The first configuration that reports an error
	 * throws, which abandons the rest, and run's catch turns that into a skipped response.
	 */
	private RunJobObjectActionResponse reip(Job job, SourceObject sourceObject, VirtualMachine targetVm)
			throws Exception {

		List<ReIpRule> reIpRules = vmwareVmReIpService.collectReipRules(job);

		Credential credential = InventoryUtils.getExisting(gr, sourceObject.getReipCredentialVid());

		List<GuestNetworkConfiguration> targetGncs = vmwareVmReIpService
				.collectStaticGuestNetworkConfigurations(targetVm);

		// A target with no static IP configurations raises an EventError105 alarm and is skipped
		// instead of succeeding.
		if (targetGncs.isEmpty()) {
			alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
					new EventError105(Lang.get("common.reip"), targetVm.getName(),
							Lang.get("services.jobrunner.job.action.reip.no.static.ip")));
			return RunJobObjectActionResponse.skipped();
		}

		alerter.l7info("vmware.services.jobrunner.job.action.reip.starting", reIpRules.size(), targetGncs.size());

		for (GuestNetworkConfiguration targetGnc : targetGncs) {
			// The stop flag is checked before each configuration. A stop leaves earlier
			// configurations changed and later ones untouched.
			if (isStopped()) {
				return RunJobObjectActionResponse.stopped();
			}

			ReIpRule matchingReipRule = vmwareVmReIpService.findBestMatchingReipRule(targetGnc, reIpRules);

			if (matchingReipRule != null) {

				alerter.l7info("vmware.services.jobrunner.job.action.reip.best.rule", targetGnc.getIpAddress(),
						matchingReipRule.toString());

				GuestProgramExecutionResponse response = vmwareVmReIpService
						.configureGuestNetworkConfiguration(targetVm, credential, targetGnc, matchingReipRule);

				String errorMessage = VmwareUtils.detectReipError(response);

				if (errorMessage != null) {
					String sourceIpAddress = targetGnc.getIpAddress();
					String targetIpAddress = vmwareVmReIpService.createTargetIpAddress(sourceIpAddress,
							matchingReipRule);

					throw new VmReipServiceException(Lang.get(errorMessage, sourceIpAddress, targetIpAddress));
				}
			} else {
				alerter.l7info("vmware.services.jobrunner.job.action.reip.no.rule",
						targetGnc.getIpAddress() + "/" + targetGnc.getSubnetMask());
			}
		}

		// This reports success even when no configuration matched any rule.
		return RunJobObjectActionResponse.succeeded();
	}

	/**
	 * Only cards whose start-connected flag is set are changed. Each device object is mutated in
	 * place, wrapped in an edit spec and recorded, so reconnectNetworkCards can flip the same
	 * objects back. With three cards of which two start connected, one reconfigure task carries
	 * two edit specs and the two cards are returned; the third is left alone now and on restore.
	 */
	private List<VirtualEthernetCard> disconnectNetworkCards(com.vmware.vim25.mo.VirtualMachine vmwareVm) throws Exception {
		List<VirtualDeviceConfigSpec> specs = new ArrayList<>();

		VirtualDevice[] devices = vmwareVm.getConfig().getHardware().getDevice();

		List<VirtualEthernetCard> disconnectedNetworkCards = new ArrayList<>();

		for (VirtualDevice device : devices) {
			if (device instanceof VirtualEthernetCard) {
				// check if connected
				if (device.getConnectable().isStartConnected()) {
					VirtualDeviceConfigSpec nicSpec = new VirtualDeviceConfigSpec();

					device.getConnectable().setStartConnected(false);

					nicSpec.setDevice(device);
					nicSpec.setOperation(VirtualDeviceConfigSpecOperation.edit);

					specs.add(nicSpec);
					disconnectedNetworkCards.add((VirtualEthernetCard) device);
				}
			}
		}

		// When no card needs changing, no reconfigure task is sent and an empty list is returned.
		if (!specs.isEmpty()) {
			VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec();

			vmConfigSpec.setDeviceChange(specs.toArray(new VirtualDeviceConfigSpec[specs.size()]));

			Task task = vmwareVm.reconfigVM_Task(vmConfigSpec);
			String state = task.waitForTask();
			// Any task state other than success, compared case-insensitively, throws. Because the
			// list is then never returned, run's finally skips the power-off and the restore.
			if (!Task.SUCCESS.equalsIgnoreCase(state)) {
				throw new VmReipServiceException("Reconfiguration of network cards failed: " + state);
			}
		}

		return disconnectedNetworkCards;
	}
	
	/**
	 * Restores start-connected on exactly the cards recorded by disconnectNetworkCards. A null or
	 * empty list returns early, so no empty reconfigure task is submitted.
	 */
	private void reconnectNetworkCards(com.vmware.vim25.mo.VirtualMachine vmwareVm, List<VirtualEthernetCard> disconnectedNetworkCards) throws Exception {
		if (disconnectedNetworkCards == null || disconnectedNetworkCards.isEmpty()) return;
		
		List<VirtualDeviceConfigSpec> specs = new ArrayList<>();
		
		for (VirtualEthernetCard disconnectedNetworkCard : disconnectedNetworkCards) {
			VirtualDeviceConfigSpec nicSpec = new VirtualDeviceConfigSpec();

			disconnectedNetworkCard.getConnectable().setStartConnected(true);

			nicSpec.setDevice(disconnectedNetworkCard);
			nicSpec.setOperation(VirtualDeviceConfigSpecOperation.edit);

			specs.add(nicSpec);
		}
		
		VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec();

		vmConfigSpec.setDeviceChange(specs.toArray(new VirtualDeviceConfigSpec[specs.size()]));

		Task task = vmwareVm.reconfigVM_Task(vmConfigSpec);
		String state = task.waitForTask();
		// A failed reconfigure throws out of run's finally block, which turns the object's result
		// into failed.
		if (!Task.SUCCESS.equalsIgnoreCase(state)) {
			throw new VmReipServiceException("Reconfiguration of network cards failed: " + state);
		}
	}

}
