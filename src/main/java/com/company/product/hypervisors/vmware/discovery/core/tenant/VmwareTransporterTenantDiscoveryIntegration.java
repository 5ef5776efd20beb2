/*
 * Copies VMware-specific transporter host details from a master record into a tenant's local
 * record, then points the copied inventory references at the tenant's own entities. cloneExtraInfo
 * builds fresh deployment info, plus IO filter daemon info for IO filter daemon hosts.
 * updateExtraInfo refreshes deployment info on an existing local record. Both go through
 * updateVmwareDeploymentInfo, which replaces each inventory reference with a placeholder that
 * holds only the master's vid. updateEntityRelationship later swaps those placeholders for the
 * objects found by masterTenantVid, so it depends on clone or update having set them first.
 */
package com.company.product.hypervisors.vmware.discovery.core.tenant;

import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareDeploymentInfo;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareIoFilterDaemonInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.hypervisor.core.integration.AbstractTransporterTenantDiscoveryIntegration;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.stereotype.Service;

@Service
public class VmwareTransporterTenantDiscoveryIntegration extends AbstractTransporterTenantDiscoveryIntegration {

    /**
     * Reports the transporter host type this integration handles.
     */
    @Override
    public TransporterHostDto.TYPE getType() {
        return TransporterHostDto.TYPE.VMWARE;
    }

    /**
     * Local always gets a new deployment info object. If master has none,
     * updateVmwareDeploymentInfo returns early and local keeps an empty one.
     */
    @Override
    protected void cloneExtraInfo(TransporterHost master, TransporterHost local) {
        VmwareDeploymentInfo vmwareDeploymentInfoLocal = new VmwareDeploymentInfo();
        updateVmwareDeploymentInfo(master.getVmwareDeploymentInfo(), vmwareDeploymentInfoLocal);
        local.setVmwareDeploymentInfo(vmwareDeploymentInfoLocal);

        // Only IO filter daemon hosts get IO filter daemon info; for other types, local's value is
        // left as it was.
        if (master.getType() == TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON) {
            VmwareIoFilterDaemonInfo vmwareIoFilterDaemonInfo = new VmwareIoFilterDaemonInfo();
            updateVmwareIoFilterDaemonInfo(master.getVmwareIoFilterDaemonInfo(), vmwareIoFilterDaemonInfo);
            local.setVmwareIoFilterDaemonInfo(vmwareIoFilterDaemonInfo);
        }
    }

    /**
     * Unlike cloneExtraInfo, this refreshes only deployment info and never copies IO filter daemon
     * info. Local's existing object is updated in place, so references the master no longer has
     * stay as they were.
     */
    @Override
    protected void updateExtraInfo(TransporterHost master, TransporterHost local) {
        if (local.getVmwareDeploymentInfo() == null) {
            local.setVmwareDeploymentInfo(new VmwareDeploymentInfo());
        }

        updateVmwareDeploymentInfo(master.getVmwareDeploymentInfo(), local.getVmwareDeploymentInfo());
    }

    @Override
    protected void updateEntityRelationship(final TransporterHost local, String tenantUuid) throws Exception {
        // The lookups run inside a RunAsClosure started with runAsSystem for tenantUuid; execute's
        // null result is not used.
        new RunAsClosure() {
            @Override
            public <T> T execute() {
                // Each reference here is a new object carrying only masterTenantVid, as set by
                // updateVmwareDeploymentInfo. It is swapped for whatever getSingleByAttribute
                // returns for that vid and type. The IO filter daemon info references, set by
                // updateVmwareIoFilterDaemonInfo, are resolved the same way.
                VmwareDeploymentInfo vmwareDeploymentInfo = local.getVmwareDeploymentInfo();

                // Each reference is resolved on its own, and a null reference stays null. For
                // example, a host deployed without a datastore resolves only its other set
                // references.
                if( vmwareDeploymentInfo.getCluster() != null) {
                    vmwareDeploymentInfo.setCluster(gr.getSingleByAttribute(Cluster.class,
                            null, "masterTenantVid", vmwareDeploymentInfo.getCluster().getMasterTenantVid()));
                }

                if (vmwareDeploymentInfo.getEsxHost() != null) {
                    vmwareDeploymentInfo.setEsxHost(gr.getSingleByAttribute(EsxHost.class,
                            null, "masterTenantVid", vmwareDeploymentInfo.getEsxHost().getMasterTenantVid()));
                }

                if (vmwareDeploymentInfo.getDatastore() != null) {
                    vmwareDeploymentInfo.setDatastore(gr.getSingleByAttribute(Datastore.class,
                            null, "masterTenantVid", vmwareDeploymentInfo.getDatastore().getMasterTenantVid()));
                }

                if (vmwareDeploymentInfo.getNetwork() != null) {
                    vmwareDeploymentInfo.setNetwork(gr.getSingleByAttribute(Network.class,
                            null, "masterTenantVid", vmwareDeploymentInfo.getNetwork().getMasterTenantVid()));
                }

                if (vmwareDeploymentInfo.getVm() != null) {
                    vmwareDeploymentInfo.setVm(gr.getSingleByAttribute(VirtualMachine.class,
                            null, "masterTenantVid", vmwareDeploymentInfo.getVm().getMasterTenantVid()));
                }

                // This is null for hosts that are not IO filter daemons, because cloneExtraInfo
                // sets it only for that type; hence the extra null checks.
                VmwareIoFilterDaemonInfo vmwareIoFilterDaemonInfo = local.getVmwareIoFilterDaemonInfo();
                if (vmwareIoFilterDaemonInfo != null && vmwareIoFilterDaemonInfo.getCluster() != null) {
                    vmwareIoFilterDaemonInfo.setCluster(gr.getSingleByAttribute(Cluster.class,
                            null, "masterTenantVid", vmwareIoFilterDaemonInfo.getCluster().getMasterTenantVid()));
                }

                if (vmwareIoFilterDaemonInfo != null && vmwareIoFilterDaemonInfo.getEsxHost() != null) {
                    vmwareIoFilterDaemonInfo.setEsxHost(gr.getSingleByAttribute(EsxHost.class,
                            null, "masterTenantVid", vmwareIoFilterDaemonInfo.getEsxHost().getMasterTenantVid()));
                }

                return null;
            }
        }.runAsSystem(tenantUuid);
    }

    /**
     * Does nothing if either side is null. A reference is replaced only when master has one, so on
     * the update path a local cluster stays put when master's cluster is null.
     */
    private void updateVmwareDeploymentInfo(VmwareDeploymentInfo vmdiMaster, VmwareDeploymentInfo vmDiLocal) {
        if (vmDiLocal == null || vmdiMaster == null) {
            return;
        }

        if (vmdiMaster.getCluster() != null) {
            // A new Cluster carries only the master entity's vid and has no other state until
            // updateEntityRelationship resolves it.
            vmDiLocal.setCluster(new Cluster().setMasterTenantVid(InventoryTypeService.toVid(vmdiMaster.getCluster())));
        }

        if (vmdiMaster.getEsxHost() != null) {
            vmDiLocal.setEsxHost(new EsxHost().setMasterTenantVid(InventoryTypeService.toVid(vmdiMaster.getEsxHost())));
        }

        if (vmdiMaster.getDatastore() != null) {
            vmDiLocal.setDatastore(new Datastore().setMasterTenantVid(InventoryTypeService.toVid(vmdiMaster.getDatastore())));
        }

        if (vmdiMaster.getNetwork() != null) {
            vmDiLocal.setNetwork(new Network().setMasterTenantVid(InventoryTypeService.toVid(vmdiMaster.getNetwork())));
        }

        if (vmdiMaster.getVm() != null) {
            vmDiLocal.setVm(new VirtualMachine().setMasterTenantVid(InventoryTypeService.toVid(vmdiMaster.getVm())));
        }

        // Scalar settings are copied unconditionally, nulls included, and the master record's own
        // vid is stored as masterTenantVid.
        vmDiLocal.setMasterTenantVid(InventoryTypeService.toVid(vmdiMaster))
                .setIpConfigurationMode(vmdiMaster.getIpConfigurationMode())
                .setIpAddress(vmdiMaster.getIpAddress())
                .setSubnetMask(vmdiMaster.getSubnetMask())
                .setDefaultGateway(vmdiMaster.getDefaultGateway())
                .setDnsConfigurationMode(vmdiMaster.getDnsConfigurationMode())
                .setPrimaryDns(vmdiMaster.getPrimaryDns())
                .setSecondaryDns(vmdiMaster.getSecondaryDns())
                .setUsername(vmdiMaster.getUsername())
                .setPassword(vmdiMaster.getPassword())
                .setSshPort(vmdiMaster.getSshPort())
                .setWasInfoDownloaded(vmdiMaster.getWasInfoDownloaded());
    }

    /**
     * Follows the same pattern as updateVmwareDeploymentInfo but covers only cluster and ESX host
     * references.
     */
    private void updateVmwareIoFilterDaemonInfo(VmwareIoFilterDaemonInfo vmdiMaster, VmwareIoFilterDaemonInfo vmDiLocal) {
        if (vmDiLocal == null || vmdiMaster == null) {
            return;
        }

        if (vmdiMaster.getCluster() != null) {
            vmDiLocal.setCluster(new Cluster().setMasterTenantVid(InventoryTypeService.toVid(vmdiMaster.getCluster())));
        }

        if (vmdiMaster.getEsxHost() != null) {
            vmDiLocal.setEsxHost(new EsxHost().setMasterTenantVid(InventoryTypeService.toVid(vmdiMaster.getEsxHost())));
        }
    }
}
