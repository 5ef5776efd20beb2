/*
 * Looks up and updates Nutanix transporters through GenericResolver. Every query goes through
 * find, which loads all transporters of type NUTANIX inside a read closure and keeps those that
 * pass a predicate. Every change goes through update, which reattaches the transporter inside a
 * write closure, applies a Change and saves it. Failures in either closure, including runtime
 * errors in predicates and changes, come out as TransporterHostServiceException.
 */
package com.company.product.hypervisors.nutanix.transporter.core;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.transporter.core.model.NutanixDeploymentInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.transporter.transporterHost.TransporterHostServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The transporters deployed as VMs into Nutanix clusters: which cluster, discovery item and node
 * each runs in, and what their deployment recorded.
 */
@Service
public class NutanixTransporterHostService {

    @Autowired
    private GenericResolver gr;

    /**
     * The discovery alerter receives the errors that hasTransporterInCluster swallows.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Every Nutanix transporter that has deployment info, since find drops the rest.
     */
    public List<TransporterHost> getNutanixTransporters() throws TransporterHostServiceException {
        return find(th -> true);
    }

    public List<TransporterHost> getTransportersByDi(NutanixDiscoveryItem di) throws TransporterHostServiceException {
        return find(th -> {
            // A transporter not yet placed in a cluster, or in a cluster without a discovery item,
            // never matches; di is dereferenced for every candidate, so hasTransporterInCluster
            // checks it for null first.
            NutanixCluster cluster = th.getNutanixDeploymentInfo().getCluster();
            return cluster != null && cluster.getDiscoveryItem() != null && cluster.getDiscoveryItem().getId().equals(di.getId());
        });
    }

    /**
     * Clusters are compared by id rather than by instance.
     */
    public List<TransporterHost> getTransportersByCluster(NutanixCluster cluster) throws TransporterHostServiceException {
        return find(th -> th.getNutanixDeploymentInfo().getCluster() != null
                && th.getNutanixDeploymentInfo().getCluster().getId().equals(cluster.getId()));
    }

    /**
     * Whether a transporter runs in a cluster of the discovery item; false when that cannot be
     * told.
     */
    public boolean hasTransporterInCluster(NutanixDiscoveryItem di) {
        // A null item returns false without running a query.
        try {
            return di != null && !getTransportersByDi(di).isEmpty();
        } catch (TransporterHostServiceException e) {
            // The error is only logged, so callers see false both when no transporter exists and
            // when the lookup failed.
            alerter.error(e);
            return false;
        }
    }

    /**
     * The transporter whose VM runs on the node; null when none does.
     */
    public TransporterHost getTransporterOnNutanixHost(NutanixHost host) throws TransporterHostServiceException {
        List<TransporterHost> found = find(th -> {
            VirtualMachine vm = th.getNutanixDeploymentInfo().getVm();
            // A transporter with no recorded VM, or whose VM has no known current host, never
            // matches.
            return vm != null && vm.getCurrentHost() != null && vm.getCurrentHost().getId().equals(host.getId());
        });
        // With several transporters on the node, the first one the resolver returned wins.
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Records the VM a deployment made and the account it set up in it; the transporter is then
     * reached at the VM's address.
     */
    public TransporterHost updateDeploymentInfo(TransporterHost th, VirtualMachine vm, String username, String password)
            throws TransporterHostServiceException {
        return update(th, local -> {
            // A null VM clears the recorded VM; otherwise the VM is passed through gr.reattach,
            // like the transporter in update, before it is linked.
            VirtualMachine localVm = vm == null ? null : gr.reattach(vm);
            local.getNutanixDeploymentInfo()
                    .setVm(localVm)
                    .setUsername(username)
                    .setPassword(password);
            // The transporter's host is only replaced when the VM reports a primary IP; otherwise
            // the previous host stays.
            if (localVm != null && !StringUtils.isEmpty(localVm.getPrimaryIpAddress())) {
                local.setHostNoRollback(localVm.getPrimaryIpAddress());
            }
        });
    }

    /**
     * Takes the address of the transporter's VM as last discovered. A transporter without a VM,
     * or a VM without an address, is left as it is.
     */
    public TransporterHost updateHostInfo(TransporterHost th) throws TransporterHostServiceException {
        return update(th, local -> {
            NutanixDeploymentInfo deploymentInfo = local.getNutanixDeploymentInfo();
            VirtualMachine vm = deploymentInfo == null ? null : deploymentInfo.getVm();
            if (vm == null) {
                return;
            }
            String address = vm.getPrimaryIpAddress();
            // An unchanged address is not written again.
            if (!StringUtils.isEmpty(address) && !address.equals(local.getHost())) {
                local.setHostNoRollback(address);
            }
        });
    }

    /**
     * Lets a change throw checked exceptions, which update wraps together with everything else.
     */
    private interface Change {
        void apply(TransporterHost th) throws Exception;
    }

    private TransporterHost update(TransporterHost th, Change change) throws TransporterHostServiceException {
        try {
            return gr.writeAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    // The change works on the instance gr.reattach returns, and the caller gets
                    // back what gr.save returns, not the th it passed in.
                    TransporterHost local = gr.reattach(th);
                    change.apply(local);
                    // The deployment info is saved through its own call before the transporter
                    // itself.
                    if (local.getNutanixDeploymentInfo() != null) {
                        gr.save(local.getNutanixDeploymentInfo());
                    }
                    return (T) gr.save(local);
                }
            });
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    private List<TransporterHost> find(Predicate<TransporterHost> filter) throws TransporterHostServiceException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    List<TransporterHost> result = new ArrayList<>();
                    for (TransporterHost th : gr.getMultipleByAttribute(TransporterHost.class, null, "type", TransporterHost.TYPE.NUTANIX)) {
                        // Transporters without deployment info are dropped before the filter runs,
                        // which is why the filters call getNutanixDeploymentInfo without a null
                        // check.
                        if (th.getNutanixDeploymentInfo() != null && filter.test(th)) {
                            result.add(th);
                        }
                    }
                    return (T) result;
                }
            });
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }
}
