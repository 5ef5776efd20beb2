/*
 * Wraps the operations used to add, update, deploy and describe VMware transporters, and looks up
 * transporters by placement. Add, update and deploy are handed straight to
 * ManageVmwareTransporterOperation, and the info package comes from
 * VmwareTransporterDeploymentService. The placement lookups scan every transporter from
 * TransporterService. They keep the accessible ones whose deployment VM is in a given cluster or
 * on a given host. A resource pool is first resolved to the cluster or host above it. Every
 * failure in the info package and placement methods, including Errors, is rethrown as
 * TransporterServiceException.
 */
package com.company.product.hypervisors.vmware.transporter.core;

import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.services.ResourcePoolService;
import com.company.product.hypervisors.vmware.transporter.core.call.AddVmwareTransporterRequest;
import com.company.product.hypervisors.vmware.transporter.core.call.DeployVmwareTransporterRequest;
import com.company.product.hypervisors.vmware.transporter.core.call.UpdateVmwareTransporterRequest;
import com.company.product.hypervisors.vmware.transporter.core.integration.deploy.VmwareTransporterDeploymentService;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareDeploymentInfo;
import com.company.product.hypervisors.vmware.transporter.core.operations.ManageVmwareTransporterOperation;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VmwareTransporterService {

    @Autowired
    private ManageVmwareTransporterOperation manageVmwareTransporterOperation;

    @Autowired
    private VmwareTransporterDeploymentService vmwareTransporterDeploymentService;

    @Autowired
    private TransporterService transporterService;

    @Autowired
    private ResourcePoolService resourcePoolService;

    public EditTransporterResponse add(AddVmwareTransporterRequest request) throws TransporterServiceException {
        return manageVmwareTransporterOperation.add(request);
    }

    public EditTransporterResponse update(UpdateVmwareTransporterRequest request) throws TransporterServiceException {
        return manageVmwareTransporterOperation.update(request);
    }

    public EditTransporterResponse deploy(DeployVmwareTransporterRequest request) throws TransporterServiceException {
        return manageVmwareTransporterOperation.deploy(request);
    }

    /**
     * Any Throwable from metadata creation is wrapped, so callers only need to handle
     * TransporterServiceException.
     */
    public File getInfoPackage(TransporterHost th) throws TransporterServiceException {
        try {
            return vmwareTransporterDeploymentService.createMetadata(th);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Keeps only accessible transporters that have deployment info with a deployment VM, and
     * matches them with cluster.equals on that VM's cluster. A null cluster gives an empty list.
     * Transporters without deployment info are skipped.
     */
    public List<TransporterHost> getAllVmwareTransportersByCluster(Cluster cluster) throws TransporterServiceException {
        try {
            List<TransporterHost> transporterHosts = new ArrayList<>();
            Collection<TransporterHost> transporterHostList = transporterService.getAllTransporters();
            for (TransporterHost transporterHost : transporterHostList) {
                if (transporterHost.isAccessible() && transporterHost.getVmwareDeploymentInfo() != null) {
                    VmwareDeploymentInfo vmwareDeploymentInfo = transporterHost.getVmwareDeploymentInfo();
                    if (cluster != null && vmwareDeploymentInfo != null && vmwareDeploymentInfo.getVm() != null && cluster.equals(vmwareDeploymentInfo.getVm().getCluster())) {
                        transporterHosts.add(transporterHost);
                    }
                }
            }
            return transporterHosts;
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Same filter as the cluster lookup, but matches by the id of the deployment VM's host. A null
     * host gives an empty list.
     */
    public List<TransporterHost> getAllVmwareTransportersByHost(EsxHost esxHost) throws TransporterServiceException {
        try {
            List<TransporterHost> transporterHosts = new ArrayList<>();
            Collection<TransporterHost> transporterHostList = transporterService.getAllTransporters();
            for (TransporterHost transporterHost : transporterHostList) {
                if (transporterHost.isAccessible() && transporterHost.getVmwareDeploymentInfo() != null) {
                    VmwareDeploymentInfo vmwareDeploymentInfo = transporterHost.getVmwareDeploymentInfo();
                    if (esxHost != null && vmwareDeploymentInfo != null && vmwareDeploymentInfo.getVm() != null && esxHost.getId().equals(vmwareDeploymentInfo.getVm().getHost().getId())) {
                        transporterHosts.add(transporterHost);
                    }
                }
            }
            return transporterHosts;
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Climbs to the first parent that is not a resource pool. For example, a pool nested in
     * another pool under cluster C returns C's transporters. Any parent that is not a Cluster is
     * cast to EsxHost. A null parent passes the cast and yields an empty list, and another type
     * fails the cast, which is rethrown as TransporterServiceException.
     */
    public List<TransporterHost> getAllVmwareTransportersByResourcePool(final ResourcePool resourcePool) throws TransporterServiceException {
        try {
            Hierarchical parent = resourcePoolService.getFirstNonResourcePoolParent(resourcePool);
            List<TransporterHost> transporterHosts;
            if (parent instanceof Cluster) {
                transporterHosts = getAllVmwareTransportersByCluster((Cluster) parent);
            } else {
                transporterHosts = getAllVmwareTransportersByHost((EsxHost) parent);
            }
            return transporterHosts;
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }
}
