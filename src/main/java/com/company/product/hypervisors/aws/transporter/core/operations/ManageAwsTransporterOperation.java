/*
 * Creates or edits AWS transporter host records in two ways: deploy prepares a transporter whose
 * instance is still to be deployed, and add registers an existing EC2 instance as a transporter.
 * Both follow one path. A request without a valid id passes assertCanAdd and gets a fresh
 * TransporterHost; otherwise the stored host is loaded and locked exclusively. Request fields are
 * then copied, the AwsDeploymentInfo is filled, the state is reset to a pending change, and the
 * host is saved and logged. Every failure is rethrown as AwsTransporterServiceException, and the
 * lock is handed to unlock in finally, whatever the outcome.
 */
package com.company.product.hypervisors.aws.transporter.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.hypervisors.aws.transporter.core.AwsTransporterServiceException;
import com.company.product.hypervisors.aws.transporter.core.call.AddAwsTransporterRequest;
import com.company.product.hypervisors.aws.transporter.core.call.DeployAwsTransporterRequest;
import com.company.product.hypervisors.aws.transporter.core.call.UpdateAwsTransporterRequest;
import com.company.product.hypervisors.aws.transporter.core.integration.deploy.AwsTransporterDeploymentService;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.transporter.core.call.AddTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.event.TransporterAddedEvent;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.core.operation.AbstractManageTransporterOperation;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.sql.Time;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component; gr, alerter and lockService are not declared here, so they come from
 * AbstractManageTransporterOperation.
 */
@Component
public class ManageAwsTransporterOperation extends AbstractManageTransporterOperation {
	/**
	 * Built once when the class loads, from a localized label, and shared by deploy and add so
	 * both lock under the same owner.
	 */
	private static final LockOwner LOCK_OWNER = toLockOwner(Lang.get("services.transporter.lock.create", new Object[0]));

    /**
     * Used only by add, to work out the inbound filter from the chosen EC2 instance.
     */
    @Autowired 
    private AwsTransporterDeploymentService awsTransporterDeploymentService;

	public EditTransporterResponse deploy(DeployAwsTransporterRequest request) throws AwsTransporterServiceException {
		LockResult lock = null;

		try {
			// Any id that ValidationUtils rejects, including an absent one, means a new host, and
			// only new hosts go through the add-permission check.
			boolean isNew = !ValidationUtils.isValidId(request.getId());
			if (isNew) {
				assertCanAdd();
			}

			TransporterHost th = isNew ? new TransporterHost() : gr.get(TransporterHost.class, request.getId());
			// Guards the edit case, where gr.get finds no host for the given id.
			ValidationUtils.assertNotNull(th, "common.no.item", new Object[0]);
			// A new, unsaved host is not locked, so lock stays null for it.
			lock = isNew ? null : lockObjectOnlyExclusively(th, LOCK_OWNER, LockingConstants.LOCK_REASON.DEPLOY_TRANSPORTER);

			// The disable date keeps its calendar day but is pushed to 23:59:59.999, while its
			// original clock time is kept separately; for example, a request at 14:30:05 yields
			// start time 14:30:05 and a cutoff at the end of that day.
			DateTime disableDebugLoggingDate = request.getDisableDebugLoggingDate();
			th.setType(TransporterHost.TYPE.AWS).setName(request.getName()).setDescription(request.getDescription())
					.setHost("")
					.setPort(request.getPort())
					.setDataPortRangeStart(request.getDataPortRangeStart())
					.setDataPortRangeEnd(request.getDataPortRangeEnd())
				    .setLoadFactor(request.getLoadFactor())
				    .setAdditionalLoadFactor(request.getAdditionalLoadFactor())
				    .setLoggingLevel(request.getLoggingLevel())
			   		.setDisableDebugLoggingDate(disableDebugLoggingDate == null ? null : disableDebugLoggingDate.withTime(23, 59, 59, 999))
		   			.setDisableDebugLoggingDateStartTime(disableDebugLoggingDate == null ? null : new Time(disableDebugLoggingDate.getHourOfDay(), disableDebugLoggingDate.getMinuteOfHour(), disableDebugLoggingDate.getSecondOfMinute()))
		   			.setDisableDebugLoggingDateTimezone(request.getDisableDebugLoggingDateTimezone());

			// Only new hosts get fresh state, runtime and deployment info and an added timestamp;
			// an edit keeps the existing ones, so the later getAwsDeploymentInfo call depends on
			// them.
			if (isNew) {
				StateInfo si = StateInfo.createAfterInitialDeploymentState();
				RuntimeInfo ri = new RuntimeInfo();
			    AwsDeploymentInfo deploymentInfo = new AwsDeploymentInfo();
	
				// Mandatory for every transporter
				th.setAwsDeploymentInfo(deploymentInfo).setStateInfo(si).setRuntimeInfo(ri)
				  	.setLocal(request.getLocal())
				  	// Local transporters are automatically monitoring address changes
			   		.setMonitorAddressChanges(request.getLocal())
			   		.setPreventModification(request.getPreventModification())
			   		.setFirewalled(request.getFirewalled())
			   		
			   		.setAdded(DatetimeUtils.getCurrentDatetime())
		   		;
			}

			// Region, subnet and zone are looked up by id, and a null id clears the field; the SSH
			// port and user name are fixed values here rather than taken from the request.
			AwsDeploymentInfo deploymentInfo = th.getAwsDeploymentInfo();
			deploymentInfo.setRegion(request.getRegionId() == null ? null : gr.get(Region.class, request.getRegionId()))
			               .setSubnet(request.getSubnetId() == null ? null : gr.get(Subnet.class, request.getSubnetId()))
			               .setAvailabilityZone(request.getAvailabilityZoneId() == null ? null : gr.get(AvailabilityZone.class, request.getAvailabilityZoneId()))
			               .setInboundFilter(request.getInboundFilter())
			               .setInstanceType(request.getInstanceType())
			               .setOperationMode(request.getOperationMode())
			               .setAutoConfigureVpc(request.getAutoConfigureVpc())
			               .setIsWindowsPlatform(request.getIsWindowsPlatform())
			               .setSshPort(CommonConstants.DEFAULT_VA_SSH_PORT)
			               .setUserName("svcuser")
        	;

			th.applyEditChanges();
			th.setUpdated(DatetimeUtils.getCurrentDatetime());
			// Clears any alert and marks the host as waiting for deployment with zero progress,
			// both for new and edited hosts.
			th.getStateInfo().setAlert(null)
				.setChangeStatus(StateInfo.CHANGE_STATUS.DEPLOY_PENDING)
				.setStatus(StateInfo.STATUS.NONE).setState(Stateful.STATE.OK).setProgress(0);
			// th is replaced by the saved instance, so the log entry and the response reflect what
			// save returned.
			th = gr.save(th);

			// The message key depends only on whether the id was valid on entry.
			alerter.l7info(Options.prefixedBy(new Identifiable[]{th}),  isNew ? "services.transporter.created" : "services.transporter.modified", th.getName(), th.toString());
			return new EditTransporterResponse(th);
		} catch (Throwable t) {
		    throw new AwsTransporterServiceException(t);
		}
		finally {
			// Runs on success and on failure, so an edit never leaves its exclusive lock held.
			lockService.unlock(lock);
		}
	}

    /**
     * Registers an existing EC2 instance as a transporter, taking host, name, instance type and
     * platform from that instance instead of the request.
     */
    public EditTransporterResponse add(AddAwsTransporterRequest request) throws AwsTransporterServiceException {
        LockResult lock = null;

        try {
            boolean isNew = !ValidationUtils.isValidId(request.getId());
            if (isNew) {
                assertCanAdd();
            }

            TransporterHost th = isNew ? new TransporterHost() : gr.get(TransporterHost.class, request.getId());
            ValidationUtils.assertNotNull(th, "common.no.item", new Object[0]);
            // Same locking rule as deploy, but recorded under the edit reason.
            lock = isNew ? null : lockObjectOnlyExclusively(th, LOCK_OWNER, LockingConstants.LOCK_REASON.EDIT_TRANSPORTER);

            DateTime disableDebugLoggingDate = request.getDisableDebugLoggingDate();
            th.setType(TransporterHost.TYPE.AWS).setName(request.getName()).setDescription(request.getDescription())
                    .setPort(request.getPort())
                    .setDataPortRangeStart(request.getDataPortRangeStart())
                    .setDataPortRangeEnd(request.getDataPortRangeEnd())
                    .setLoadFactor(request.getLoadFactor())
                    .setAdditionalLoadFactor(request.getAdditionalLoadFactor())
                    .setLoggingLevel(request.getLoggingLevel())
                    .setDisableDebugLoggingDate(disableDebugLoggingDate == null ? null : disableDebugLoggingDate.withTime(23, 59, 59, 999))
                    .setDisableDebugLoggingDateStartTime(disableDebugLoggingDate == null ? null : new Time(disableDebugLoggingDate.getHourOfDay(), disableDebugLoggingDate.getMinuteOfHour(), disableDebugLoggingDate.getSecondOfMinute()))
                    .setDisableDebugLoggingDateTimezone(request.getDisableDebugLoggingDateTimezone());

            if (isNew) {
                StateInfo si = StateInfo.createAfterInitialDeploymentState();
                RuntimeInfo ri = new RuntimeInfo();
                AwsDeploymentInfo deploymentInfo = new AwsDeploymentInfo();

                // Mandatory for every transporter
                th.setAwsDeploymentInfo(deploymentInfo).setStateInfo(si).setRuntimeInfo(ri)
                        .setLocal(request.getLocal())
                        // Local transporters are automatically monitoring address changes
                        .setMonitorAddressChanges(request.getLocal())
                        .setPreventModification(request.getPreventModification())
                        .setFirewalled(request.getFirewalled())

                        .setAdded(DatetimeUtils.getCurrentDatetime());
            }

            // Copy ec2 instance details to transporter instance
            Ec2Instance ec2Instance = gr.get(Ec2Instance.class, request.getEc2InstanceId());
            // StringUtils.isEmpty treats null and "" alike, so an instance with no address gives
            // the host an empty string.
            if (!StringUtils.isEmpty(ec2Instance.getHostNameOrIp())) {
                th.setHost(ec2Instance.getHostNameOrIp());
            }
            else {
                th.setHost("");
            }

            // A name is derived only when the request left it empty; the text between the first
            // "(" and the last ")" is used, so "web (build-01)" becomes "build-01", and anything
            // longer than NAME_MAX_LENGTH is shortened with an ellipsis.
            if (StringUtils.isEmpty(th.getName())) {
                String instanceName = ec2Instance.getName();
                if (instanceName.contains("(")) {
                    instanceName = instanceName.substring(instanceName.indexOf("(")+1, instanceName.lastIndexOf(")"));
                }
                if (instanceName.length() > TransporterHost.NAME_MAX_LENGTH) {
                    instanceName = RenderingUtils.ellipsis(instanceName, TransporterHost.NAME_MAX_LENGTH);
                }
                th.setName(instanceName);
            }
            // Marks the transporter as already installed and as having its info downloaded, with
            // SSH port, user name and key material from the request.
            AwsDeploymentInfo deploymentInfo = th.getAwsDeploymentInfo();
            deploymentInfo.setEc2Instance(ec2Instance)
                          .setOperationMode(request.getOperationMode())
                          .setKeyMaterial(request.getKeyMaterial())
                          .setDeploymentState(AwsDeploymentInfo.DEPLOYMENT_STATE.TRANSPORTER_INSTALLED)
                          .setInstanceType(ec2Instance.getInstanceType())
                          .setIsWindowsPlatform(ec2Instance.isWindowsPlatform())
                          .setWasInfoDownloaded(true)
                          .setSshPort(request.getSshPort())
                          .setUserName(request.getUserName())
            ;

            // The filter comes from the deployment service for this instance, unlike deploy, which
            // copies it from the request.
            List<String> inboundFilter = awsTransporterDeploymentService.getInboundFilter(ec2Instance);
            deploymentInfo.setInboundFilter(inboundFilter);

            th.applyEditChanges();
            th.setUpdated(DatetimeUtils.getCurrentDatetime());
            // Marks the host as waiting for creation, where deploy marks it as waiting for
            // deployment.
            th.getStateInfo().setAlert(null)
                    .setChangeStatus(StateInfo.CHANGE_STATUS.CREATE_PENDING)
                    .setStatus(StateInfo.STATUS.NONE).setState(Stateful.STATE.OK).setProgress(0);
            th = gr.save(th);

            alerter.l7info(Options.prefixedBy(new Identifiable[]{th}),  isNew ? "services.transporter.created" : "services.transporter.modified", th.getName(), th.toString());
            // add publishes a TransporterAddedEvent after the log entry, for new and edited hosts
            // alike; deploy publishes none.
            alerter.eventInfo(EventConstants.SOURCE.TRANSPORTER, new TransporterAddedEvent(th));

            return new EditTransporterResponse(th);
        } catch (Throwable t) {
            throw new AwsTransporterServiceException(t);
        }
        finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Base-class hook for updates: only an UpdateAwsTransporterRequest is accepted, and its user
     * name, SSH port, operation mode and instance type overwrite the existing deployment info,
     * with wasInfoDownloaded set to true; any other request type ends in a
     * TransporterServiceException with a localized message.
     */
    @Override
    protected void updateDeploymentInfo(TransporterHost th, AddTransporterRequest request) throws TransporterServiceException {
        if (request instanceof UpdateAwsTransporterRequest) {
            UpdateAwsTransporterRequest updateRequest = (UpdateAwsTransporterRequest)request;
            AwsDeploymentInfo deploymentInfo = th.getAwsDeploymentInfo();

            deploymentInfo.setUserName(updateRequest.getUsername())
                          .setSshPort(updateRequest.getSshPort())
                          .setWasInfoDownloaded(true)
                          .setOperationMode(updateRequest.getOperationMode())
                          .setInstanceType(updateRequest.getInstanceType())
            ;
        }
        else {
            throw new TransporterServiceException(Lang.get("services.transporter.is.not.instance.of", new Object[0]));
        }
    }
}
