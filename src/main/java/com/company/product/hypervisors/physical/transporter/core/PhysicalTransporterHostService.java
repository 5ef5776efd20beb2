/*
 * Links physical machines and transporters through PhysicalDeploymentInfo records: a machine's
 * transporters are found by querying the deployment infos that reference it, then the transporter
 * that references each info. All reads go through the GenericResolver, reattaching passed-in
 * entities first. Most public methods wrap any failure in PhysicalTransporterHostServiceException,
 * while the host lookup lets exceptions through. All methods run in read-only transactions, except
 * getDiscoveryItem, which reads in its own resolver session.
 */
package com.company.product.hypervisors.physical.transporter.core;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.transporter.core.model.PhysicalDeploymentInfo;
import com.company.product.hypervisors.physical.util.PhysicalUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Finds the transporters installed on physical machines (the transporters whose physical
 * deployment info points at a machine) and the other way round.
 */
@Service
public class PhysicalTransporterHostService {

    /**
     * Used for all queries and reattachment.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * The transporter installed on the machine, or null when there is none.
     */
    @Transactional(readOnly = true)
    public TransporterHost getTransporterOnPhysicalMachine(PhysicalMachine pm) throws PhysicalTransporterHostServiceException {
        try {
            List<TransporterHost> transporters = getTransporters(pm);
            // When several transporters reference the machine, the first one the query returns
            // wins.
            return transporters.isEmpty() ? null : transporters.get(0);
        } catch (Throwable t) {
            // Every Throwable, Errors included, is wrapped, so callers see only the declared
            // exception.
            throw new PhysicalTransporterHostServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public Long getTransporterIdOnPhysicalMachine(PhysicalMachine pm) throws PhysicalTransporterHostServiceException {
        // Failures arrive already wrapped by getTransporterOnPhysicalMachine; a missing
        // transporter gives null, not an exception.
        TransporterHost th = getTransporterOnPhysicalMachine(pm);
        return th == null ? null : th.getId();
    }

    /**
     * The proxy transporter set on the machine's discovery item, or null when there is none.
     */
    @Transactional(readOnly = true)
    public TransporterHost getProxyTransporterOnPhysicalMachine(PhysicalMachine pm) throws PhysicalTransporterHostServiceException {
        try {
            // The machine is reattached first so that its discovery item can be read, and that
            // item is then reattached itself.
            PhysicalMachine localPm = gr.reattach(pm);
            PhysicalDiscoveryItem di = gr.reattach(localPm.getDiscoveryItem());
            return PhysicalUtils.getProxyTransporter(gr, di);
        } catch (Throwable t) {
            throw new PhysicalTransporterHostServiceException(t);
        }
    }

    /**
     * The transporters installed on the machine of the discovery item; empty when the item has no
     * machine yet.
     */
    @Transactional(readOnly = true)
    public List<TransporterHost> getTransportersByDi(PhysicalDiscoveryItem di) throws PhysicalTransporterHostServiceException {
        try {
            // A null result means no machine references this item, and that gives an empty list
            // instead of an exception.
            PhysicalMachine pm = gr.getSingleByAttribute(PhysicalMachine.class, null, PhysicalMachine.COLUMN_DI, gr.reattach(di));
            return pm == null ? new ArrayList<>() : getTransporters(pm);
        } catch (Throwable t) {
            throw new PhysicalTransporterHostServiceException(t);
        }
    }

    /**
     * The discovery item of the machine that the transporter is installed on, read in its own
     * session.
     */
    public PhysicalDiscoveryItem getDiscoveryItem(final TransporterHost th) throws PhysicalTransporterHostServiceException {
        try {
            // Without @Transactional, the reads run inside the resolver's closure, where the
            // transporter is reattached.
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    TransporterHost localTh = gr.reattach(th);
                    PhysicalDeploymentInfo deploymentInfo = localTh.getPhysicalDeploymentInfo();
                    // A transporter that is not deployed on a physical machine gives null.
                    if (deploymentInfo == null || deploymentInfo.getPhysicalMachine() == null) {
                        return null;
                    }
                    return (T) gr.reattach(deploymentInfo.getPhysicalMachine().getDiscoveryItem());
                }
            });
        } catch (Throwable t) {
            throw new PhysicalTransporterHostServiceException(t);
        }
    }

    /**
     * The physical transporter registered with the given host name or address, or null.
     */
    @Transactional(readOnly = true)
    public TransporterHost getPhysicalTransporterByHost(String host) {
        // Transporters registered for the host but lacking physical deployment info are passed
        // over; the first one with such info wins.
        for (TransporterHost th : gr.getMultipleByAttribute(TransporterHost.class, null, "host", host)) {
            if (th.getPhysicalDeploymentInfo() != null) {
                return th;
            }
        }
        return null;
    }

    /**
     * Callers are transactional methods, so the reattached machine and the loaded infos share
     * their session.
     */
    private List<TransporterHost> getTransporters(PhysicalMachine pm) {
        List<TransporterHost> result = new ArrayList<>();
        List<PhysicalDeploymentInfo> deploymentInfos = gr.getMultipleByAttribute(PhysicalDeploymentInfo.class, null, "physicalMachine", gr.reattach(pm));
        for (PhysicalDeploymentInfo deploymentInfo : deploymentInfos) {
            // Deployment infos with no transporter pointing at them are skipped, so the list may
            // be shorter than the number of infos.
            TransporterHost th = gr.getSingleByAttribute(TransporterHost.class, null, TransporterHost.PHYSICAL_DEPLOYMENT_INFO_FIELD, deploymentInfo);
            if (th != null) {
                result.add(th);
            }
        }
        return result;
    }
}
