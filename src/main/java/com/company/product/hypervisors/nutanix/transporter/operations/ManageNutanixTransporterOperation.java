/*
 * Creates and edits Nutanix transporter host records in two ways: deploy prepares a host that has
 * no address yet from a chosen storage container and network, while add registers a host backed by
 * an existing virtual machine and takes its address and SSH credentials. Both methods follow the
 * same sequence: decide whether the request is new, check that a new host may be added or lock the
 * existing one exclusively, copy the shared fields, set up state, runtime and deployment info only
 * on creation, reset the state to a pending change, save, log, and unlock in finally. The
 * updateDeploymentInfo override accepts only Nutanix update requests and refreshes the stored
 * credentials.
 */
package com.company.product.hypervisors.nutanix.transporter.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.transporter.core.call.AddNutanixTransporterRequest;
import com.company.product.hypervisors.nutanix.transporter.core.call.DeployNutanixTransporterRequest;
import com.company.product.hypervisors.nutanix.transporter.core.call.UpdateNutanixTransporterRequest;
import com.company.product.hypervisors.nutanix.transporter.core.model.NutanixDeploymentInfo;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.call.AddTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.event.TransporterAddedEvent;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.core.operation.AbstractManageTransporterOperation;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.sql.Time;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.stereotype.Component;

@Component
public class ManageNutanixTransporterOperation extends AbstractManageTransporterOperation {
    /**
     * Returns a response wrapping the saved host, and each change status it leaves is
     * DEPLOY_PENDING. Any Throwable, including failed validation or lock errors, reaches the
     * caller as a TransporterServiceException.
     */
    public EditTransporterResponse deploy(DeployNutanixTransporterRequest request) throws TransporterServiceException {
        LockResult lock = null;
        try {
            // New means ValidationUtils rejects the id. add decides this differently, with getId()
            // <= 0.
            boolean isNew = !ValidationUtils.isValidId(request.getId());

            if (isNew) {
                // The add-permission check runs only for creation, so edits of an existing host
                // skip it.
                assertCanAdd();
            }

            TransporterHost th = isNew ? new TransporterHost() : gr.get(TransporterHost.class, request.getId());
            // An id that matches no host fails here with "common.no.item", before any lock is
            // taken.
            ValidationUtils.assertNotNull(th, "common.no.item");

            if (isNew) {
                // A new host is not locked, so lock stays null and that null is what finally
                // passes to unlock.
                lock = null;
            } else {
                // The existing host is locked exclusively before any field is changed, and finally
                // releases the lock on both success and failure.
                lock = lockObjectOnlyExclusively(th, LOCK_OWNER, LockingConstants.LOCK_REASON.DEPLOY_TRANSPORTER);
            }

            DateTime disableDebugLoggingDate = request.getDisableDebugLoggingDate();

            // The host address is always reset to an empty string here, whereas add takes it from
            // the VM's primary IP. For the debug-logging cutoff, the same day is kept with the
            // time moved to 23:59:59.999, and the start time keeps the original clock time, so a
            // value at 14:30:15 gives an end of day and a start Time of 14:30:15.
            th
                    .setType(TransporterHost.TYPE.NUTANIX)
                    .setName(request.getName())
                    .setDescription(request.getDescription())
                    .setHost("")
                    .setPort(request.getPort())
                    .setDataPortRangeStart(request.getDataPortRangeStart())
                    .setDataPortRangeEnd(request.getDataPortRangeEnd())
                    .setLoadFactor(request.getLoadFactor())
                    .setAdditionalLoadFactor(request.getAdditionalLoadFactor())
                    .setLoggingLevel(request.getLoggingLevel())
                    .setDisableDebugLoggingDate(disableDebugLoggingDate != null ? disableDebugLoggingDate
                            .withTime(23, 59, 59, 999) : null)
                    .setDisableDebugLoggingDateStartTime(disableDebugLoggingDate != null ? new Time(disableDebugLoggingDate
                            .getHourOfDay(), disableDebugLoggingDate.getMinuteOfHour(), disableDebugLoggingDate.getSecondOfMinute()) : null)
                    .setDisableDebugLoggingDateTimezone(request.getDisableDebugLoggingDateTimezone());



            if (isNew) {
                // The flags local, preventModification and firewalled are set only on creation, so
                // later edits keep their stored values. monitorAddressChanges always copies local.
                StateInfo si = StateInfo.createAfterInitialDeploymentState();
                RuntimeInfo ri = new RuntimeInfo();
                NutanixDeploymentInfo deploymentInfo = new NutanixDeploymentInfo();
                th
                        .setNutanixDeploymentInfo(deploymentInfo)
                        .setStateInfo(si)
                        .setRuntimeInfo(ri)
                        .setLocal(request.getLocal())
                        .setMonitorAddressChanges(request.getLocal())
                        .setPreventModification(request.getPreventModification())
                        .setFirewalled(request.getFirewalled())
                        .setAdded(DatetimeUtils.getCurrentDatetime());
            }

            // On edits this is the deployment info already stored on the host, and these setters
            // overwrite its fields.
            NutanixDeploymentInfo deploymentInfo = th.getNutanixDeploymentInfo();
            // The cluster is optional: a null cluster id leaves it null, while the storage
            // container and network are looked up without that guard. The username is a fixed
            // value and the SSH port is the default constant, not taken from the request.
            deploymentInfo
                    .setCluster(request.getClusterId() == null ? null : gr.get(NutanixCluster.class, request.getClusterId()))
                    .setStorageContainer(gr.get(StorageContainer.class, request.getStorageContainerId()))
                    .setNetwork(gr.get(Network.class, request.getNetworkId()))
                    .setIpConfigurationMode(request.getIpConfigurationMode())
                    .setIpAddress(request.getIpAddress())
                    .setSubnetMask(request.getSubnetMask())
                    .setDefaultGateway(request.getDefaultGateway())
                    .setDnsConfigurationMode(request.getDnsConfigurationMode())
                    .setPrimaryDns(request.getPrimaryDns())
                    .setSecondaryDns(request.getSecondaryDns())
                    .setUsername("nkvuser")
                    .setSshPort(CommonConstants.DEFAULT_VA_SSH_PORT)
            ;

            th.applyEditChanges();
            th.setUpdated(DatetimeUtils.getCurrentDatetime());
            // Every call, edits included, clears the alert and puts the host back to
            // DEPLOY_PENDING with progress 0.
            th.getStateInfo()
                    .setAlert(null)
                    .setChangeStatus(StateInfo.CHANGE_STATUS.DEPLOY_PENDING)
                    .setStatus(StateInfo.STATUS.NONE)
                    .setState(Stateful.STATE.OK)
                    .setProgress(0);
            // th is reassigned to the saved instance so that the log entry and the response
            // reflect what was stored.
            th = gr.save(th);
            // The message key reports creation or modification according to isNew.
            alerter.l7info(Options.prefixedBy(new Identifiable[]{th}), isNew ? "services.transporter.created" : "services.transporter.modified",th.getName(), th.toString() );
            return new EditTransporterResponse(th);
        } catch (Throwable t) {
            // The wrapping catch still lets finally release the lock taken for an edit.
            throw new TransporterServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Registers or edits a host for an existing VM. Unlike deploy, it uses the creation state,
     * CREATE_PENDING and an address taken from the VM, accepts credentials from the request, and
     * publishes a TransporterAddedEvent.
     */
    public EditTransporterResponse add(AddNutanixTransporterRequest request) throws TransporterServiceException {
        LockResult lock = null;
        try {
            // Any id of zero or less counts as new.
            boolean isNew = request.getId() <= 0;

            if (isNew) {
                assertCanAdd();
            }

            TransporterHost th = isNew ? new TransporterHost() : gr.get(TransporterHost.class, request.getId());
            ValidationUtils.assertNotNull(th, "common.no.item");

            if (isNew) {
                lock = null;
            } else {
                // This edit lock uses the EDIT_TRANSPORTER reason, while deploy locks with
                // DEPLOY_TRANSPORTER.
                lock = lockObjectOnlyExclusively(th, LOCK_OWNER, LockingConstants.LOCK_REASON.EDIT_TRANSPORTER);
            }

            DateTime disableDebugLoggingDate = request.getDisableDebugLoggingDate();

            th
                    .setType(TransporterHost.TYPE.NUTANIX)
                    .setName(request.getName())
                    .setDescription(request.getDescription())
                    .setPort(request.getPort())
                    .setDataPortRangeStart(request.getDataPortRangeStart())
                    .setDataPortRangeEnd(request.getDataPortRangeEnd())
                    .setLoadFactor(request.getLoadFactor())
                    .setAdditionalLoadFactor(request.getAdditionalLoadFactor())
                    .setLoggingLevel(request.getLoggingLevel())
                    .setDisableDebugLoggingDate(disableDebugLoggingDate != null ? disableDebugLoggingDate
                            .withTime(23, 59, 59, 999) : null)
                    .setDisableDebugLoggingDateStartTime(disableDebugLoggingDate != null ? new Time(disableDebugLoggingDate
                            .getHourOfDay(), disableDebugLoggingDate.getMinuteOfHour(), disableDebugLoggingDate.getSecondOfMinute()) : null)
                    .setDisableDebugLoggingDateTimezone(request.getDisableDebugLoggingDateTimezone());

            if (isNew) {
                // A new host starts from the after-creation state, not deploy's after-deployment
                // state.
                StateInfo si = StateInfo.createAfterInitialCreationState();
                RuntimeInfo ri = new RuntimeInfo();
                NutanixDeploymentInfo deploymentInfo = new NutanixDeploymentInfo();
                th
                        .setNutanixDeploymentInfo(deploymentInfo)
                        .setStateInfo(si)
                        .setRuntimeInfo(ri)
                        .setLocal(request.getLocal())
                        .setMonitorAddressChanges(request.getLocal())
                        .setPreventModification(request.getPreventModification())
                        .setFirewalled(request.getFirewalled())
                        .setAdded(DatetimeUtils.getCurrentDatetime());
            }

            VirtualMachine vm = gr.get(VirtualMachine.class, request.getVmId());

            th.setHost(vm.getPrimaryIpAddress());

            // A null or empty primary IP is stored as an empty string, so the host address is
            // never null after this step.
            if(!StringUtils.isEmpty(vm.getPrimaryIpAddress())) {
                th.setHost(vm.getPrimaryIpAddress());
            } else {
                th.setHost("");
            }

            // When the request gives no name (null or empty), the VM's name is used.
            if(StringUtils.isEmpty(th.getName())) {
                th.setName(vm.getName());
            }


            NutanixDeploymentInfo deploymentInfo = th.getNutanixDeploymentInfo();
            // wasInfoDownloaded is set to true on every add. The VM link and credentials are
            // replaced even on edits.
            deploymentInfo
                    .setCluster(request.getClusterId() == null ? null : gr.get(NutanixCluster.class, request.getClusterId()))
                    .setVm(vm)
                    .setUsername(request.getUsername())
                    .setSshPort(request.getSshPort())
                    .setWasInfoDownloaded(true)
            ;
            // The placeholder password means the stored password is kept unchanged
            final String password = request.getPassword();
            // The placeholder value keeps the stored password. Any other value, including null, is
            // written, which differs from updateDeploymentInfo, where null also keeps the old
            // password.
            if (!"$FAKE_PASSWORD$".equals(password)) {
                deploymentInfo.setPassword(password);
            }

            th.applyEditChanges();
            th.setUpdated(DatetimeUtils.getCurrentDatetime());
            // Every call, edits included, marks the host CREATE_PENDING with progress 0 and no
            // alert.
            th.getStateInfo()
                    .setAlert(null)
                    .setChangeStatus(StateInfo.CHANGE_STATUS.CREATE_PENDING)
                    .setStatus(StateInfo.STATUS.NONE)
                    .setState(Stateful.STATE.OK)
                    .setProgress(0);
            th = gr.save(th);
            alerter.l7info(Options.prefixedBy(new Identifiable[]{th}), isNew ? "services.transporter.created" : "services.transporter.modified",th.getName(), th.toString() );
            // The added event is published after each successful save, for modifications as well
            // as creations.
            alerter.eventInfo(EventConstants.SOURCE.TRANSPORTER, new TransporterAddedEvent(th));
            return new EditTransporterResponse(th);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    @Override
    protected void updateDeploymentInfo(TransporterHost th, AddTransporterRequest request) throws TransporterServiceException {
        if (request instanceof UpdateNutanixTransporterRequest) {
            UpdateNutanixTransporterRequest updateRequest = (UpdateNutanixTransporterRequest) request;
            NutanixDeploymentInfo deploymentInfo = th.getNutanixDeploymentInfo();
            deploymentInfo
                    .setUsername(updateRequest.getUsername())
                    .setSshPort(updateRequest.getSshPort())
                    .setWasInfoDownloaded(true)
            ;
            // The placeholder password means the stored password is kept unchanged
            final String password = updateRequest.getPassword();
            // Both a null password and the placeholder leave the stored password unchanged.
            if (password != null && !"$FAKE_PASSWORD$".equals(password)) {
                deploymentInfo.setPassword(password);
            }
        } else {
            throw new TransporterServiceException(Lang.get("services.transporter.is.not.instance.of"));
        }
    }
}
