/*
 * Syncs VMware IO filter daemon transporter hosts from the master into a tenant. cloneExtraInfo
 * and updateExtraInfo copy the master's daemon info into the local one, replacing its cluster and
 * ESX host with placeholder objects that hold only the master's VIDs. updateEntityRelationship
 * later runs as the tenant's system user and swaps those placeholders for tenant entities found by
 * masterTenantVid. If no tenant host exists yet, createHostWhenMissing clones the master host and
 * updateEsxHost links it to tenant copies of its parents, datastores and networks before saving
 * it.
 */
package com.company.product.hypervisors.vmware.discovery.core.tenant;

import static com.company.product.services.inventory.core.type.InventoryTypeService.getIdFromVid;
import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareIoFilterDaemonInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.integration.AbstractTransporterTenantDiscoveryIntegration;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service()
public class VmwareIoFilterDaemonTransporterTenantDiscoveryIntegration extends AbstractTransporterTenantDiscoveryIntegration {
    /**
     * Attribute that links each tenant entity to its master counterpart; every tenant lookup in
     * this class matches on it.
     */
    public static final String COLUMN_MASTER_TENANT_VID = "masterTenantVid";

    @Override
    public TransporterHostDto.TYPE getType() {
        return TransporterHostDto.TYPE.VMWARE_IO_FILTER_DAEMON;
    }

    @Override
    protected void cloneExtraInfo(TransporterHost master, TransporterHost local) {
        // A new info object is built, so the local host never shares the master's instance.
        final VmwareIoFilterDaemonInfo vmwareIoFilterDaemonInfoLocal = new VmwareIoFilterDaemonInfo();
        updateVmwareIoFilterDaemonInfo(master.getVmwareIoFilterDaemonInfo(), vmwareIoFilterDaemonInfoLocal);
        local.setVmwareIoFilterDaemonInfo(vmwareIoFilterDaemonInfoLocal);
    }

    @Override
    protected void updateExtraInfo(TransporterHost master, TransporterHost local) {
        // On the first update the local host may have no info yet, so one is created as the copy
        // target; an existing one is updated in place.
        if (local.getVmwareIoFilterDaemonInfo() == null) {
            local.setVmwareIoFilterDaemonInfo(new VmwareIoFilterDaemonInfo());
        }
        updateVmwareIoFilterDaemonInfo(master.getVmwareIoFilterDaemonInfo(), local.getVmwareIoFilterDaemonInfo());
    }

    @Override
    protected void updateEntityRelationship(TransporterHost local, String tenantUuid) throws Exception {
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                final VmwareIoFilterDaemonInfo vmwareIoFilterDaemonInfo = local.getVmwareIoFilterDaemonInfo();

                // The cluster and host here are still the placeholders made by
                // updateVmwareIoFilterDaemonInfo, carrying only master VIDs.
                final Cluster masterCluster = vmwareIoFilterDaemonInfo.getCluster();
                if (masterCluster != null) {
                    // If no tenant cluster has this master VID, the lookup gives null and the
                    // cluster becomes null; no cluster is created.
                    final Cluster cluster = gr.getSingleByAttribute(Cluster.class, null, COLUMN_MASTER_TENANT_VID, vmwareIoFilterDaemonInfo.getCluster().getMasterTenantVid());
                    vmwareIoFilterDaemonInfo.setCluster(cluster);
                }

                final EsxHost esxHostLocal;
                final EsxHost masterEsxHost = vmwareIoFilterDaemonInfo.getEsxHost();
                if (masterEsxHost != null) {
                    esxHostLocal = gr.getSingleByAttribute(EsxHost.class, null, COLUMN_MASTER_TENANT_VID, vmwareIoFilterDaemonInfo.getEsxHost().getMasterTenantVid());
                    if (esxHostLocal != null) {
                        vmwareIoFilterDaemonInfo.setEsxHost(esxHostLocal);
                    } else {
                        final String masterTenantVid = vmwareIoFilterDaemonInfo.getEsxHost().getMasterTenantVid();
                        createHostWhenMissing(masterTenantVid, tenantUuid);
                        EsxHost gSingleByAttribute = gr.getSingleByAttribute(EsxHost.class, null, COLUMN_MASTER_TENANT_VID, masterTenantVid);
                        vmwareIoFilterDaemonInfo.setEsxHost(gSingleByAttribute);
                    }
                }

                return null;
            }
        }.runAsSystem(tenantUuid);
    }

    /**
     * Runs as the master system user so the master host can be read by its id. The clone gets the
     * master VID and is passed to updateEsxHost, which saves it under the tenant's system user.
     */
    private void createHostWhenMissing(String hostMasterVid, String tenantUuid) throws Exception {
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                // Turns the master VID back into the numeric id used by gr.get.
                final Long hostId = InventoryTypeService.getIdFromVid(hostMasterVid);
                final EsxHost esxHostMaster = gr.get(EsxHost.class, hostId);
                final EsxHost esxHost = (EsxHost) esxHostMaster.cloneInstance(hostMasterVid);

                updateEsxHost(esxHost, tenantUuid);

                return null;
            }
        }.runAsMasterSystem();
    }

    /**
     * Loads the master host, reading its datastore and network collections inside the read closure
     * so they can still be used after it returns, and maps them to VIDs. A host that already has
     * an id only gets its fields and its datastore and network lists refreshed. A new host also
     * has its virtual center, datacenter, cluster and folder resolved by master VID. Returns the
     * saved host.
     */
    private EsxHost updateEsxHost(EsxHost esxHost, String tenantUuid) throws Exception {
        final String masterTenantVid = esxHost.getMasterTenantVid();
        final EsxHost esxHostMaster = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                EsxHost esxHostMaster = gr.get(EsxHost.class, getIdFromVid(masterTenantVid));
                gr.initialize(esxHostMaster.getDatastores());
                gr.initialize(esxHostMaster.getNetworks());

                return gr.reattach(esxHostMaster);
            }
        });

        // Stays null when the master has no collection; the check below skips both null and empty
        // lists, so the tenant host's list is left unchanged.
        final List<String> datastoreMasterVids = (esxHostMaster.getDatastores()!= null) ? esxHostMaster.getDatastores().stream()
                .map(InventoryTypeService::toVid)
                .collect(Collectors.toList()) : null;

        final List<String> networkMasterVids = (esxHostMaster.getNetworks() != null) ? esxHostMaster.getNetworks().stream()
                .map(InventoryTypeService::toVid)
                .collect(Collectors.toList()) : null;
        // One IN criterion is reused for datastores and then networks; setValues replaces its
        // values before each query.
        final ArrayList<FilterCriterion> criteria = new ArrayList<>();
        final FilterCriterion typeFilter = FilterCriterion.create(COLUMN_MASTER_TENANT_VID, FilterCriterion.TYPE.IN);
        criteria.add(typeFilter);

        // A non-null id means the host is already stored. Its parent links are not changed on this
        // path.
        if (esxHost.getId() != null) {
            return new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    esxHost.updateItem(esxHostMaster);

                    if (CollectionUtils.isNotNullAndNotEmpty(datastoreMasterVids)) {
                        criteria.get(0).setValues(datastoreMasterVids);
                        ListResult<Datastore> list = gr.getList(Datastore.class, Filter.create(criteria));
                        esxHost.setDatastores(list.getList());
                    }

                    if (CollectionUtils.isNotNullAndNotEmpty(networkMasterVids)) {
                        criteria.get(0).setValues(networkMasterVids);
                        ListResult<Network> list = gr.getList(Network.class, Filter.create(criteria));
                        esxHost.setNetworks(list.getList());
                    }

                    return (T) gr.save(esxHost);
                }
            }.runAsSystem(tenantUuid);
        }

        // The master's parents are reattached and turned into VIDs here, outside the tenant
        // closure, in the caller's context (the master system user when called from
        // createHostWhenMissing).
        final String clusterVidMaster = (esxHostMaster.getCluster() != null) ? toVid((Identifiable) gr.reattach(esxHostMaster.getCluster())) : null;
        final String folderVidMaster = (esxHostMaster.getFolder() != null) ? toVid((Identifiable) gr.reattach(esxHostMaster.getFolder())) : null;

        final String dataCenterVidMaster = (esxHostMaster.getDatacenter() != null) ? toVid((Identifiable) gr.reattach(esxHostMaster.getDatacenter())) : null;
        final String vcVidMaster = (esxHostMaster.getVirtualCenter() != null) ? toVid((Identifiable) gr.reattach(esxHostMaster.getVirtualCenter())) : null;

        return new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {

                // A failed lookup sets the virtual center (and the datacenter below) to null
                // without a warning.
                if (vcVidMaster != null) {
                    esxHost.setVirtualCenter(gr.getSingleByAttribute(VirtualCenter.class, null, COLUMN_MASTER_TENANT_VID, vcVidMaster));
                }

                if (dataCenterVidMaster != null) {
                    esxHost.setDatacenter(gr.getSingleByAttribute(Datacenter.class, null, COLUMN_MASTER_TENANT_VID, dataCenterVidMaster));
                }

                if (clusterVidMaster != null) {
                    final Cluster localCluster = gr.getSingleByAttribute(Cluster.class, null, COLUMN_MASTER_TENANT_VID, clusterVidMaster);
                    esxHost.setCluster(localCluster);

                    // The host is still saved with no cluster; the warning gives the entity type,
                    // the host's master VID and the missing cluster VID.
                    if (localCluster == null) {
                        alerter.l7warn("services.mt.no.data.error", EsxHost.class.getSimpleName(), masterTenantVid, clusterVidMaster);
                    }
                } else {
                    // A master host with no cluster clears the tenant cluster; a missing master
                    // folder, by contrast, leaves the tenant folder as it was.
                    esxHost.setCluster(null);
                }

                if (folderVidMaster != null) {
                    final Folder localFolder = gr.getSingleByAttribute(Folder.class, null, COLUMN_MASTER_TENANT_VID, folderVidMaster);
                    esxHost.setFolder(localFolder);
                    if (localFolder == null) {
                        alerter.l7warn("services.mt.no.data.error", EsxHost.class.getSimpleName(), masterTenantVid, folderVidMaster);
                    }
                }

                // The datastore VIDs become the criterion's values and the matching tenant
                // datastores replace the host's list.
                if (CollectionUtils.isNotNullAndNotEmpty(datastoreMasterVids)) {
                    criteria.get(0).setValues(datastoreMasterVids);
                    ListResult<Datastore> list = gr.getList(Datastore.class, Filter.create(criteria));
                    esxHost.setDatastores(list.getList());
                }

                // The same criterion now takes the network VIDs; the datastore values are
                // overwritten here.
                if (CollectionUtils.isNotNullAndNotEmpty(networkMasterVids)) {
                    criteria.get(0).setValues(networkMasterVids);
                    ListResult<Network> list = gr.getList(Network.class, Filter.create(criteria));
                    esxHost.setNetworks(list.getList());
                }

                return (T) gr.save(esxHost);
            }
        }.runAsSystem(tenantUuid);
    }

    /**
     * Returns without change if either info is null. A master with no cluster or no host leaves
     * the local value untouched rather than clearing it.
     */
    private void updateVmwareIoFilterDaemonInfo(VmwareIoFilterDaemonInfo vmdiMaster, VmwareIoFilterDaemonInfo vmDiLocal) {
        if ((vmDiLocal == null) || (vmdiMaster == null)) {
            return;
        }

        if (vmdiMaster.getCluster() != null) {
            // For example, a master cluster becomes a new Cluster whose only value set here is
            // that cluster's VID; updateEntityRelationship resolves it later.
            vmDiLocal.setCluster(new Cluster().setMasterTenantVid(toVid(vmdiMaster.getCluster())));
        }

        if (vmdiMaster.getEsxHost() != null) {
            vmDiLocal.setEsxHost(new EsxHost().setMasterTenantVid(toVid(vmdiMaster.getEsxHost())));
        }

        // The local info records the master info's own VID.
        vmDiLocal.setMasterTenantVid(toVid(vmdiMaster));
    }
}
