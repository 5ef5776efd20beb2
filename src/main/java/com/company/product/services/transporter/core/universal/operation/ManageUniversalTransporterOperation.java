/*
 * Creates, saves and extends universal transporter hosts. deploy and add build a TransporterHost
 * from the request fields and attach deployment info for the hosts, discovery items or machines
 * the request carries. They then reset its state to OK with zero progress, save it through gr and
 * log the creation; only add also publishes an event. updateDeploymentInfo overrides a base-class
 * hook: it merges one new item into an existing host's deployment info, loading stored collections
 * inside a gr.readAndReturn closure before appending. Failures are rethrown wrapped in service
 * exceptions.
 */
package com.company.product.services.transporter.core.universal.operation;

import com.company.product.hypervisors.hyperv.transporter.core.model.HypervDeploymentInfo;
import com.company.product.hypervisors.oraclerman.transporter.core.model.OracleRmanDeploymentInfo;
import com.company.product.hypervisors.physical.transporter.core.model.PhysicalDeploymentInfo;
import com.company.product.hypervisors.proxmox.transporter.core.model.ProxmoxDeploymentInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.call.AddTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.event.TransporterAddedEvent;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.core.operation.AbstractManageTransporterOperation;
import com.company.product.services.transporter.core.universal.UniversalTransporterServiceException;
import com.company.product.services.transporter.core.universal.call.AddUniversalTransporterRequest;
import com.company.product.services.transporter.core.universal.call.DeployUniversalTransporterRequest;
import com.company.product.services.transporter.core.universal.call.UpdateUniversalTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import org.springframework.stereotype.Component;

@Component
public class ManageUniversalTransporterOperation extends AbstractManageTransporterOperation {


    /**
     * assertCanAdd runs before anything is built, so a refused add creates and saves nothing; its
     * failure is wrapped like any other Throwable into UniversalTransporterServiceException.
     * Unlike add, deploy attaches at most one kind of deployment info, handles no Oracle RMAN item
     * or physical machine, starts from the after-initial-deployment state and publishes no added
     * event.
     */
    public EditTransporterResponse deploy(DeployUniversalTransporterRequest request) throws UniversalTransporterServiceException {
        try {
            assertCanAdd();

            TransporterHost th = new TransporterHost();
            th
                    .setType(TransporterHost.TYPE.UNIVERSAL)
                    .setName(request.getName())
                    .setDescription(request.getDescription())
                    .setHost(request.getHost())
                    .setPort(request.getPort())
                    .setDataPortRangeStart(request.getDataPortRangeStart())
                    .setDataPortRangeEnd(request.getDataPortRangeEnd())
                    .setLoadFactor(request.getLoadFactor())
                    .setAdditionalLoadFactor(request.getAdditionalLoadFactor())
                    .setLoggingLevel(request.getLoggingLevel());

            StateInfo si = StateInfo
                    .createAfterInitialDeploymentState();

            // The else-if gives Hyper-V precedence: a request carrying both a Hyper-V host and a
            // Proxmox host gets only Hyper-V deployment info, and the Proxmox host is ignored.
            if (request.getHypervHost() != null) {
                HypervDeploymentInfo hypervDeploymentInfo = new HypervDeploymentInfo();
                hypervDeploymentInfo.addHypervHost(request.getHypervHost());
                th.setHypervDeploymentInfo(hypervDeploymentInfo);
            } else if(request.getProxmoxHost() != null){
                ProxmoxDeploymentInfo proxmoxDeploymentInfo = new ProxmoxDeploymentInfo();
                proxmoxDeploymentInfo.addProxmoxHost(request.getProxmoxHost());
                th.setProxmoxDeploymentInfo(proxmoxDeploymentInfo);
            }

            // finish
            RuntimeInfo ri = new RuntimeInfo();

            // MonitorAddressChanges takes the request's local flag, so a local transporter
            // monitors address changes and a non-local one does not; there is no separate request
            // field for it.
            th
                    .setStateInfo(si)
                    .setRuntimeInfo(ri)
                    .setLocal(request.getLocal())
                    .setMonitorAddressChanges(request.getLocal())
                    .setPreventModification(request.getPreventModification())
                    .setFirewalled(request.getFirewalled())
                    .setAdded(DatetimeUtils.getCurrentDatetime());
            // applyEditChanges is called once every configuration field above is set and before
            // the timestamp and state are overwritten below.
            th.applyEditChanges();

            th.setUpdated(DatetimeUtils.getCurrentDatetime());
            // This reset replaces whatever the factory-built state held, so every newly deployed
            // host is saved with no alert, status NONE, state OK and progress 0.
            th.getStateInfo()
                    .setAlert(null)
                    .setStatus(StateInfo.STATUS.NONE)
                    .setState(Stateful.STATE.OK)
                    .setProgress(0);
            // th is reassigned to the instance gr.save returns, so the log line and the response
            // describe the saved host rather than the unsaved one.
            th = gr.save(th);

            alerter.l7info(Options.prefixedBy(th), "services.transporter.created",
                    th.getName(), th.toString());

            return new EditTransporterResponse(th);


        } catch (Throwable t) {
            throw new UniversalTransporterServiceException(t);
        }
    }


    /**
     * Unlike deploy, each deployment kind is checked on its own, so one request can yield several:
     * a request with a Hyper-V host and a physical machine gets both infos. State starts from the
     * after-initial-creation factory, then gets the same reset to OK as deploy.
     */
    public EditTransporterResponse add(AddUniversalTransporterRequest request) throws UniversalTransporterServiceException {
        try {
            assertCanAdd();

            TransporterHost th = new TransporterHost();
            th
                    .setType(TransporterHost.TYPE.UNIVERSAL)
                    .setName(request.getName())
                    .setDescription(request.getDescription())
                    .setHost(request.getHost())
                    .setPort(request.getPort())
                    .setDataPortRangeStart(request.getDataPortRangeStart())
                    .setDataPortRangeEnd(request.getDataPortRangeEnd())
                    .setLoadFactor(request.getLoadFactor())
                    .setAdditionalLoadFactor(request.getAdditionalLoadFactor())
                    .setLoggingLevel(request.getLoggingLevel());                

            StateInfo si = StateInfo
                    .createAfterInitialCreationState();

 

            // Absent kinds stay null, and the chained setters below store that null explicitly on
            // the new host.
            HypervDeploymentInfo hypervDeploymentInfo = null;
            OracleRmanDeploymentInfo oracleRmanDeploymentInfo = null;
            PhysicalDeploymentInfo physicalDeploymentInfo = null;
            ProxmoxDeploymentInfo proxmoxDeploymentInfo = null;

            if(request.getHypervHost() != null){
                hypervDeploymentInfo = new HypervDeploymentInfo();
                hypervDeploymentInfo.addHypervHost(request.getHypervHost());
            }
            if(request.getOracleRmanDiscoveryItem() != null){
                oracleRmanDeploymentInfo = new OracleRmanDeploymentInfo();
                oracleRmanDeploymentInfo.addDiscoveryItem(request.getOracleRmanDiscoveryItem());
            }
            if(request.getPhysicalMachine() != null){
                physicalDeploymentInfo = new PhysicalDeploymentInfo();
                physicalDeploymentInfo.setPhysicalMachine(request.getPhysicalMachine());
            }
            if(request.getProxmoxHost() != null){
                proxmoxDeploymentInfo = new ProxmoxDeploymentInfo();
                proxmoxDeploymentInfo.addProxmoxHost(request.getProxmoxHost());
            }

            // finish
            RuntimeInfo ri = new RuntimeInfo();

            th
                    .setPhysicalDeploymentInfo(physicalDeploymentInfo)
                    .setHypervDeploymentInfo(hypervDeploymentInfo)
                    .setOracleRmanDeploymentInfo(oracleRmanDeploymentInfo)
                    .setProxmoxDeploymentInfo(proxmoxDeploymentInfo)
                    .setStateInfo(si)
                    .setRuntimeInfo(ri)
                    .setLocal(request.getLocal())
                    .setMonitorAddressChanges(request.getLocal())
                    .setPreventModification(request.getPreventModification())
                    .setFirewalled(request.getFirewalled())
                    .setAdded(DatetimeUtils.getCurrentDatetime());
            // As in deploy, applyEditChanges runs after all deployment infos and flags are in
            // place and before the state reset.
            th.applyEditChanges();

            th.setUpdated(DatetimeUtils.getCurrentDatetime());
            th.getStateInfo()
                    .setAlert(null)
                    .setStatus(StateInfo.STATUS.NONE)
                    .setState(Stateful.STATE.OK)
                    .setProgress(0);
            th = gr.save(th);

            alerter.l7info(Options.prefixedBy(th), "services.transporter.created",
                    th.getName(), th.toString());

            // The event is published after the save and log, so it carries the saved host; if
            // publishing throws, the host is already saved even though the caller receives an
            // exception.
            alerter.eventInfo(EventConstants.SOURCE.TRANSPORTER,new TransporterAddedEvent(th));

            return new EditTransporterResponse(th);


        } catch (Throwable t) {
            throw new UniversalTransporterServiceException(t);
        }
    }

    /**
     * Only an UpdateUniversalTransporterRequest is accepted; any other request type fails with a
     * localized message. The branches are tested in order (physical machine, Hyper-V host, Oracle
     * RMAN item, Proxmox host), and only the first non-null one is applied, so a request carrying
     * several items updates just one.
     */
    @Override
    protected void updateDeploymentInfo(TransporterHost th, AddTransporterRequest request)
            throws TransporterServiceException {
        if (request instanceof UpdateUniversalTransporterRequest) {
            UpdateUniversalTransporterRequest updateRequest = (UpdateUniversalTransporterRequest) request;
            if (updateRequest.getPhysicalMachine() != null) {
                // Name, host and preventModification are copied only when the transporter has no
                // Hyper-V or Oracle RMAN info and is not a proxy transporter; for example, a
                // transporter already serving Hyper-V keeps its name when a physical machine is
                // added.
                if(th.getHypervDeploymentInfo() == null && th.getOracleRmanDeploymentInfo() == null && !th.getIsProxyTransporter()){
                    th.setName(request.getName())
                            .setHost(request.getHost())
                            .setPreventModification(request.getPreventModification());

                }

                // Existing physical deployment info is left untouched; if one is already present,
                // the request's machine is not stored.
                if(th.getPhysicalDeploymentInfo() == null){
                    PhysicalDeploymentInfo physicalDeploymentInfo = new PhysicalDeploymentInfo()
                            .setPhysicalMachine(((UpdateUniversalTransporterRequest) request).getPhysicalMachine());
                    th.setPhysicalDeploymentInfo(physicalDeploymentInfo);
                }
            } else if (updateRequest.getHypervHost() != null) {
                HypervDeploymentInfo deploymentInfo;
                try {
                    // A new info object is used when none exists; otherwise the stored one is
                    // loaded so the new host is appended to the existing hosts rather than
                    // replacing them.
                    if(th.getHypervDeploymentInfo() == null) {
                        deploymentInfo = new HypervDeploymentInfo();
                    } else {
                        // Inside readAndReturn the closure reattaches th, initializes its Hyper-V
                        // host collection and returns that info object, so addHypervHost can work
                        // on the loaded collection after the closure returns; the result is cast
                        // unchecked to the generic return type.
                        deploymentInfo = gr.readAndReturn(new ExecuteAndReturnClosure() {

                            @Override
                            public <T> T execute() {
                                TransporterHost localTh = gr.reattach(th);
                                gr.initialize(localTh.getHypervDeploymentInfo().getHypervHosts());
                                return (T) localTh.getHypervDeploymentInfo();
                            }
                        });
                    }
                    deploymentInfo.addHypervHost(updateRequest.getHypervHost());
                    th.setHypervDeploymentInfo(deploymentInfo);
                } catch (Throwable t) {
                    throw new TransporterServiceException(t);
                }

            } else if (updateRequest.getOracleRmanDiscoveryItem() != null) {
                OracleRmanDeploymentInfo deploymentInfo;
                try {
                    // This renaming check differs from the physical branch: it looks only at
                    // Hyper-V and physical info, ignoring the proxy flag and Proxmox info, so a
                    // proxy transporter can be renamed here.
                    if(th.getHypervDeploymentInfo() == null && th.getPhysicalDeploymentInfo() == null){
                        th.setName(request.getName())
                                .setHost(request.getHost())
                                .setPreventModification(request.getPreventModification());
                    }
                    if(th.getOracleRmanDeploymentInfo() == null) {
                        deploymentInfo = new OracleRmanDeploymentInfo();
                    } else {
                        // Loading the discovery items collection inside the closure lets
                        // addDiscoveryItem append to the stored items instead of starting a fresh
                        // list.
                        deploymentInfo = gr.readAndReturn(new ExecuteAndReturnClosure() {
                            @Override
                            public <T> T execute() {
                                TransporterHost localTh = gr.reattach(th);
                                gr.initialize(localTh.getOracleRmanDeploymentInfo().getDiscoveryItems());
                                return (T) localTh.getOracleRmanDeploymentInfo();
                            }
                        });
                    }
                    deploymentInfo.addDiscoveryItem(updateRequest.getOracleRmanDiscoveryItem());
                    th.setOracleRmanDeploymentInfo(deploymentInfo);
                } catch (Throwable t) {
                    throw new TransporterServiceException(t);
                }
            } else if (updateRequest.getProxmoxHost() != null) {
                ProxmoxDeploymentInfo deploymentInfo;
                try {
                    // The Proxmox branch never changes name, host or preventModification; it only
                    // appends the host, creating the info object when the transporter has none.
                    if(th.getProxmoxDeploymentInfo() == null) {
                        deploymentInfo = new ProxmoxDeploymentInfo();
                    } else {
                        // As in the Hyper-V branch, the Proxmox host collection is initialized
                        // inside the reattach closure before the new host is appended.
                        deploymentInfo = gr.readAndReturn(new ExecuteAndReturnClosure() {

                            @Override
                            public <T> T execute() {
                                TransporterHost localTh = gr.reattach(th);
                                gr.initialize(localTh.getProxmoxDeploymentInfo().getProxmoxHosts());
                                return (T) localTh.getProxmoxDeploymentInfo();
                            }
                        });
                    }
                    deploymentInfo.addProxmoxHost(updateRequest.getProxmoxHost());
                    th.setProxmoxDeploymentInfo(deploymentInfo);
                } catch (Throwable t) {
                    throw new TransporterServiceException(t);
                }

            }
        } else {
            // This is reached for any request not of the universal update type; no field of th is
            // modified before it throws.
            throw new TransporterServiceException(Lang.get("services.transporter.is.not.instance.of"));
        }
    }
}
