/*
 * Reads and updates the VMware deployment info of transporter hosts through the generic resolver.
 * updateDeploymentInfo records the VM and account once an appliance is deployed, and
 * updateHostInfo later asks that VM for its address to keep the host current. Every method wraps
 * its failures in TransporterHostServiceException.
 */
package com.company.product.hypervisors.vmware.transporter.core;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareDeploymentInfo;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.transporter.transporterHost.TransporterHostServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.StringUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps the records of transporter appliances deployed on VMware: the VM each one runs in and
 * the account to reach it, and its address, which follows the address of that VM.
 */
@Service
public class VmwareTransporterHostService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private VirtualMachineService virtualMachineService;

    /**
     * The transporter alerter; address changes are reported through it.
     */
    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    /**
     * Every transporter that has VMware deployment info.
     */
    @Transactional(readOnly = true)
    public List<TransporterHost> getVmwareTransporters() throws TransporterHostServiceException {
        try {
            // Only hosts whose deployment info is set qualify.
            Filter filter = Filter.create(FilterCriterion.create("vmwareDeploymentInfo", FilterCriterion.TYPE.NOT_NULL));
            return gr.getList(TransporterHost.class, filter).getList();
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    /**
     * Records the VM the appliance was deployed into and the account its configuration set.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public TransporterHost updateDeploymentInfo(TransporterHost th, VirtualMachine vm, String username, String password)
            throws TransporterHostServiceException {
        try {
            // Reattaching makes the changes below apply to a managed instance even when the
            // caller's th is detached.
            TransporterHost local = gr.reattach(th);
            VmwareDeploymentInfo deploymentInfo = local.getVmwareDeploymentInfo();
            // Created on the first deployment; later calls overwrite the VM and account in the
            // existing info.
            if (deploymentInfo == null) {
                deploymentInfo = new VmwareDeploymentInfo();
                local.setVmwareDeploymentInfo(deploymentInfo);
            }
            // The VM is reattached too, so the info references a managed entity. Username and
            // password are stored exactly as passed.
            deploymentInfo.setVm(gr.reattach(vm))
                    .setUsername(username)
                    .setPassword(password);
            return gr.save(local);
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    /**
     * The transporter is reached at the primary address of its VM; when the VM reports another
     * address than the stored one, the stored one is replaced. A VM reporting no address leaves
     * the stored one as it is.
     */
    public void updateHostInfo(TransporterHost th) throws TransporterHostServiceException {
        try {
            // The method is not @Transactional, so gr.write provides the unit of work for the read
            // and the possible save.
            gr.write(() -> {
                TransporterHost local = gr.reattach(th);
                VmwareDeploymentInfo deploymentInfo = local.getVmwareDeploymentInfo();
                // Without deployment info or a VM there is nothing to ask, so the stored host
                // stays as it is.
                if (deploymentInfo == null || deploymentInfo.getVm() == null) {
                    return;
                }
                String primaryIpAddress = virtualMachineService.getPrimaryIpAddress(deploymentInfo.getVm());
                if (!StringUtils.isEmpty(primaryIpAddress) && !primaryIpAddress.equals(local.getHost())) {
                    alerter.l7info(Options.prefixedBy(local), "vmware.services.transporter.host.changed", local.getHost(), primaryIpAddress);
                    local.setHost(primaryIpAddress);
                    gr.save(local);
                }
            });
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }
}
