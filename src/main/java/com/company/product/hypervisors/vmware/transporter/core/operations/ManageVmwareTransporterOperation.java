/*
 * Creates or edits VMware transporter hosts in two ways: deploy describes an appliance to be
 * placed on a cluster or ESX host with a chosen datastore, network and IP and DNS settings, while
 * add registers an existing virtual machine and uses its primary IP address as the host. Both
 * follow one order: decide from the request id whether the item is new, check that adding is
 * allowed, load or create the TransporterHost, lock existing items exclusively, copy the request
 * fields, fill defaults for new items, set deployment details, mark a pending state, save, log,
 * and release the lock in finally. updateDeploymentInfo overrides a base-class hook and applies
 * credential changes for update requests only.
 */
package com.company.product.hypervisors.vmware.transporter.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.transporter.core.call.AddVmwareTransporterRequest;
import com.company.product.hypervisors.vmware.transporter.core.call.DeployVmwareTransporterRequest;
import com.company.product.hypervisors.vmware.transporter.core.call.UpdateVmwareTransporterRequest;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareDeploymentInfo;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ManageVmwareTransporterOperation extends AbstractManageTransporterOperation {

    /**
     * Used only by add, to resolve the primary IP address of the chosen virtual machine.
     */
    @Autowired
    private VirtualMachineService virtualMachineService;

    public EditTransporterResponse deploy(DeployVmwareTransporterRequest r) throws TransporterServiceException {
        LockResult lock = null;
        try {
            // An id that fails ValidationUtils.isValidId marks the request as a new transporter,
            // and only then is assertCanAdd checked; any failure it throws ends up wrapped by the
            // catch below.
            boolean isNew = !ValidationUtils.isValidId(r.getId());
            if (isNew) {
                assertCanAdd();
            }
            TransporterHost th = isNew ? new TransporterHost() : gr.get(TransporterHost.class, r.getId());
            // If the lookup returns null, assertNotNull fails with the common.no.item key.
            ValidationUtils.assertNotNull(th, "common.no.item");
            // Only an existing item is locked, exclusively and with the deploy reason; a new item
            // has no stored row, so lock stays null and the finally block passes null to unlock.
            lock = isNew ? null : lockObjectOnlyExclusively(th, LOCK_OWNER, LockingConstants.LOCK_REASON.DEPLOY_TRANSPORTER);
            DateTime disableDebugLoggingDate = r.getDisableDebugLoggingDate();

            // The debug logging end date is moved to the last millisecond of its day, while the
            // start time keeps the request's own hour, minute and second; for example a value at
            // 10:15:30 is stored as that day at 23:59:59.999 with start time 10:15:30. The host is
            // cleared to an empty string.
            th.setType(TransporterHost.TYPE.VMWARE)
                    .setName(r.getName())
                    .setDescription(r.getDescription())
                    .setHost("")
                    .setPort(r.getPort())
                    .setDataPortRangeStart(r.getDataPortRangeStart())
                    .setDataPortRangeEnd(r.getDataPortRangeEnd())
                    .setLoadFactor(r.getLoadFactor())
                    .setAdditionalLoadFactor(r.getAdditionalLoadFactor())
                    .setLoggingLevel(r.getLoggingLevel())
                    .setDisableDebugLoggingDate(disableDebugLoggingDate != null ? disableDebugLoggingDate.withTime(23, 59, 59, 999) : null)
                    .setDisableDebugLoggingDateStartTime(disableDebugLoggingDate != null ? new Time(disableDebugLoggingDate.getHourOfDay(), disableDebugLoggingDate.getMinuteOfHour(), disableDebugLoggingDate.getSecondOfMinute()) : null)
                    .setDisableDebugLoggingDateTimezone(r.getDisableDebugLoggingDateTimezone())
                    .setDisableDebugLoggingDateTimezone(r.getDisableDebugLoggingDateTimezone())
                    .setIsProxyTransporter(r.isProxyTransporter());
            // set defaults only if new item
            if (isNew) {
                // A new item gets fresh state, runtime and VMware deployment info objects; an
                // existing item keeps its own, so the deployment info read below is the stored one
                // and only its listed fields change.
                StateInfo si = StateInfo.createAfterInitialDeploymentState();
                RuntimeInfo ri = new RuntimeInfo();
                VmwareDeploymentInfo deploymentInfo = new VmwareDeploymentInfo();
                th.setVmwareDeploymentInfo(deploymentInfo)
                        .setStateInfo(si)
                        .setRuntimeInfo(ri)
                        .setLocal(r.getLocal())
                        .setMonitorAddressChanges(r.getLocal())
                        .setPreventModification(r.getPreventModification())
                        .setFirewalled(r.getFirewalled())
                        .setAdded(DatetimeUtils.getCurrentDatetime());
            }
            VmwareDeploymentInfo deploymentInfo = th.getVmwareDeploymentInfo();

            // Cluster and ESX host are looked up only when their ids are non-null and are
            // otherwise set to null, while the datastore and network are always looked up by id.
            // The SSH port and user name are fixed values, not taken from the request.
            deploymentInfo.setCluster(r.getClusterId() == null ? null : gr.get(Cluster.class, r.getClusterId()))
                    .setEsxHost(r.getEsxHostId() == null ? null : gr.get(EsxHost.class, r.getEsxHostId()))
                    .setDatastore(gr.get(Datastore.class, r.getDatastoreId()))
                    .setNetwork(gr.get(Network.class, r.getNetworkId()))
                    .setIpConfigurationMode(r.getIpConfigurationMode())
                    .setIpAddress(r.getIpAddress())
                    .setSubnetMask(r.getSubnetMask())
                    .setDefaultGateway(r.getDefaultGateway())
                    .setDnsConfigurationMode(r.getDnsConfigurationMode())
                    .setPrimaryDns(r.getPrimaryDns())
                    .setSecondaryDns(r.getSecondaryDns())
                    .setSshPort(CommonConstants.DEFAULT_VA_SSH_PORT)
                    .setUsername("nkvuser");

            // Edit changes are applied first, then the state is reset to deploy pending with no
            // alert, status NONE, state OK and progress zero; the instance returned by gr.save is
            // the one logged and returned.
            th.applyEditChanges();
            th.setUpdated(DatetimeUtils.getCurrentDatetime());
            th.getStateInfo().setAlert(null).setChangeStatus(StateInfo.CHANGE_STATUS.DEPLOY_PENDING).setStatus(StateInfo.STATUS.NONE).setState(Stateful.STATE.OK).setProgress(0);
            th = gr.save(th);


            // The message key depends on isNew: created for new items, modified for edits.
            alerter.l7info(Options.prefixedBy(new Identifiable[]{th}), isNew ? "services.transporter.created" : "services.transporter.modified", th.getName(), th.toString());

            return new EditTransporterResponse(th);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        } finally {
            // Runs on success and failure alike, so a lock taken above is released on every path.
            lockService.unlock(lock);
        }
    }

    /**
     * Registers an existing virtual machine as a transporter, in the same load, lock, copy, save
     * and log order as deploy, but with the edit lock reason, creation state defaults and
     * CREATE_PENDING status.
     */
    public EditTransporterResponse add(AddVmwareTransporterRequest r) throws TransporterServiceException {
        LockResult lock = null;
        try {
            boolean isNew = !ValidationUtils.isValidId(r.getId());
            if (isNew) {
                assertCanAdd();
            }

            TransporterHost th = isNew ? new TransporterHost() : gr.get(TransporterHost.class, r.getId());
            ValidationUtils.assertNotNull(th, "common.no.item");
            lock = isNew ? null : lockObjectOnlyExclusively(th, LOCK_OWNER, LockingConstants.LOCK_REASON.EDIT_TRANSPORTER);
            DateTime disableDebugLoggingDate = r.getDisableDebugLoggingDate();


            // A null type in the request falls back to VMWARE.
            th.setType(r.getType() == null ? TransporterHost.TYPE.VMWARE : r.getType())
                    .setName(r.getName())
                    .setDescription(r.getDescription())
                    .setPort(r.getPort())
                    .setDataPortRangeStart(r.getDataPortRangeStart())
                    .setDataPortRangeEnd(r.getDataPortRangeEnd())
                    .setLoadFactor(r.getLoadFactor())
                    .setAdditionalLoadFactor(r.getAdditionalLoadFactor())
                    .setLoggingLevel(r.getLoggingLevel())
                    .setDisableDebugLoggingDate(disableDebugLoggingDate != null ? disableDebugLoggingDate.withTime(23, 59, 59, 999) : null)
                    .setDisableDebugLoggingDateStartTime(disableDebugLoggingDate != null ? new Time(disableDebugLoggingDate.getHourOfDay(), disableDebugLoggingDate.getMinuteOfHour(), disableDebugLoggingDate.getSecondOfMinute()) : null)
                    .setDisableDebugLoggingDateTimezone(r.getDisableDebugLoggingDateTimezone())
                    .setDisableDebugLoggingDateTimezone(r.getDisableDebugLoggingDateTimezone())
                    .setIsProxyTransporter(r.isProxyTransporter());

            // set defaults only if new item
            if (isNew) {
                StateInfo si = StateInfo.createAfterInitialCreationState();
                RuntimeInfo ri = new RuntimeInfo();

                VmwareDeploymentInfo deploymentInfo = new VmwareDeploymentInfo();

                th.setVmwareDeploymentInfo(deploymentInfo)
                        .setStateInfo(si)
                        .setRuntimeInfo(ri)
                        .setLocal(r.getLocal())
                        .setMonitorAddressChanges(r.getLocal())
                        .setPreventModification(r.getPreventModification())
                        .setFirewalled(r.getFirewalled())
                        .setAdded(DatetimeUtils.getCurrentDatetime());
            }
            // The host becomes the VM's primary IP address, or an empty string when that address
            // is null or empty; a null or empty name falls back to the VM name.
            VirtualMachine vm = gr.get(VirtualMachine.class, r.getVmId());
            String primaryIpAddress = virtualMachineService.getPrimaryIpAddress(vm);

            if (!StringUtils.isEmpty(primaryIpAddress)) {
                th.setHost(primaryIpAddress);
            } else {
                th.setHost("");
            }
            if (StringUtils.isEmpty(th.getName())) {
                th.setName(vm.getName());
            }



            VmwareDeploymentInfo deploymentInfo = th.getVmwareDeploymentInfo();
            // Cluster and ESX host are cleared and the VM is set instead; username and SSH port
            // come from the request, and the downloaded flag is set to true.
            deploymentInfo.setCluster(null)
                    .setEsxHost(null)
                    .setVm(vm)
                    .setUsername(r.getUsername())
                    .setSshPort(r.getSshPort())
                    .setWasInfoDownloaded(true);
            // the placeholder password leaves the stored password unchanged
            if (!"$FAKE_PASSWORD$".equals(r.getPassword())) {
                // A null password is not the placeholder, so here it is stored as null.
                deploymentInfo.setPassword(r.getPassword());
            }


            th.applyEditChanges();
            th.setUpdated(DatetimeUtils.getCurrentDatetime());
            th.getStateInfo().setAlert(null).setChangeStatus(StateInfo.CHANGE_STATUS.CREATE_PENDING).setStatus(StateInfo.STATUS.NONE).setState(Stateful.STATE.OK).setProgress(0);
            th = gr.save(th);


            alerter.l7info(Options.prefixedBy(new Identifiable[]{th}), isNew ? "services.transporter.created" : "services.transporter.modified", th.getName(), th.toString());
            // The added event is raised after every successful save, for edits as well as new
            // items.
            alerter.eventInfo(EventConstants.SOURCE.TRANSPORTER, new TransporterAddedEvent(th));
            return new EditTransporterResponse(th);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }


    /**
     * Only UpdateVmwareTransporterRequest is accepted, and any other request type fails with a
     * localized is-not-instance-of message. Username and SSH port are always overwritten, and
     * unlike add, a null password leaves the stored one unchanged.
     */
    @Override
    protected void updateDeploymentInfo(TransporterHost th, AddTransporterRequest r) throws TransporterServiceException {
        if (r instanceof UpdateVmwareTransporterRequest) {
            UpdateVmwareTransporterRequest nr = (UpdateVmwareTransporterRequest) r;
            VmwareDeploymentInfo deploymentInfo = th.getVmwareDeploymentInfo();
            deploymentInfo.setUsername(nr.getUsername())
                    .setSshPort(nr.getSshPort())
                    .setWasInfoDownloaded(true);
            String password = nr.getPassword();
            if (password != null && !"$FAKE_PASSWORD$".equals(password)) {
                deploymentInfo.setPassword(password);
            }
        } else {
            throw new TransporterServiceException(Lang.get("services.transporter.is.not.instance.of"));
        }
    }

}
