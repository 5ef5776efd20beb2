package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.IOFilterService;
import com.company.product.hypervisors.vmware.transporter.core.VmwareIoFilterDaemonTransporterService;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareIoFilterDaemonInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.multitenancy.discovery.TenantInventoryDiscoverService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.vmware.vim25.ClusterIoFilterInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Mirrors master-tenant VMware inventory into a tenant's scope and sets up realtime replication IO
 * filter transporters there. Tenant copies are always matched to their master object through the
 * masterTenantVid attribute.
 */
@Service
public class RealtimeReplicationJobService {

    @Autowired
    private GenericResolver       gr;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter               alerter;


    @Autowired
    private TransporterService transporterService;

    @Autowired
    private VmwareIoFilterDaemonTransporterService vmwareIoFilterDaemonTransporterService;

    @Autowired
    protected TenantInventoryDiscoverService      tenantInventoryDiscoverService;

    @Autowired
    private IOFilterService ioFilterService;

    /**
     * Synchronous discovery that upgrades outdated transporters. If the lock is already held, it
     * is skipped rather than waited for.
     */
    public void refreshTransporterToUpdatePreSharedKey(TransporterHost transporterHost) throws TransporterServiceException {
        DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest().setTransporterHost(transporterHost).setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED);;
        discoverRequest.setAsync(false).setSkipOnLockFail(true).setInitiator(AbstractRequest.INITIATOR.USER);
        transporterService.discover(discoverRequest);
    }

    /**
     * Reads the master host as master system, clones it keyed by the master vid and saves the
     * clone in the tenant through updateEsxHost.
     */
    public void createHostWhenMissing(String hostMasterVid, String tenantUuid) throws Exception {
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                Long hostId = InventoryTypeService.getIdFromVid(hostMasterVid);
                EsxHost esxHostMaster = gr.get(EsxHost.class, hostId);


                EsxHost esxHost = esxHostMaster.cloneInstance(hostMasterVid);
                updateEsxHost(esxHost, tenantUuid);
                return null;
            }
        }.runAsMasterSystem();
    }

    private EsxHost updateEsxHost(EsxHost esxHost, String tenantUuid)  throws Exception {
        final String masterTenantVid = esxHost.getMasterTenantVid();
        // The master host and its datastore and network lists are loaded inside this read so the
        // lists can still be mapped to vids below.
        EsxHost esxHostMaster = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                EsxHost esxHostMaster = gr.get(EsxHost.class, InventoryTypeService.getIdFromVid(masterTenantVid));
                gr.initialize(esxHostMaster.getDatastores());
                gr.initialize(esxHostMaster.getNetworks());
                return (T) gr.reattach(esxHostMaster);
            }
        });
        // Null or empty vid lists leave the tenant host's datastores and networks as they are
        // instead of clearing them. Master vids with no tenant copy simply drop out of the query
        // result.
        List datastoreMasterVids = esxHostMaster.getDatastores() != null  ? esxHostMaster.getDatastores().stream().map(i -> InventoryTypeService.toVid(i)).collect(Collectors.toList()) : null;
        List networkMasterVids = esxHostMaster.getNetworks() != null ?  esxHostMaster.getNetworks().stream().map(i -> InventoryTypeService.toVid(i)).collect(Collectors.toList()) : null;
        ArrayList<FilterCriterion> criteria = new ArrayList<>();
        // A single IN criterion is shared by both lookups. Its values are replaced before each
        // query, so the datastore and network queries must stay sequential.
        FilterCriterion typeFilter = FilterCriterion.create("masterTenantVid", FilterCriterion.TYPE.IN);
        criteria.add(typeFilter);

        // An already saved tenant copy only takes the master's fields and relinks datastores and
        // networks. Its cluster, folder, datacenter and virtual center are not resolved again.
        if (esxHost.getId() != null) {
            return new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    esxHost.updateItem(esxHostMaster);
                    if (CollectionUtils.isNotNullAndNotEmpty(datastoreMasterVids)) {
                        criteria.get(0).setValues(datastoreMasterVids);
                        ListResult list = gr.getList(Datastore.class, Filter.create(criteria));
                        esxHost.setDatastores(list.getList());
                    }
                    if (CollectionUtils.isNotNullAndNotEmpty(networkMasterVids)) {
                        criteria.get(0).setValues(networkMasterVids);
                        ListResult list = gr.getList(Network.class, Filter.create(criteria));
                        esxHost.setNetworks(list.getList());
                    }
                    return (T) (gr.save(esxHost));
                }
            }.runAsSystem(tenantUuid);
        }

        // Parent references are turned into vids here, before the switch to the tenant context
        // where the master objects are then looked up.
        final String clusterVidMaster = esxHostMaster.getCluster() != null ? InventoryTypeService.toVid(gr.reattach(esxHostMaster.getCluster())) : null;
        final String folderVidMaster = esxHostMaster.getFolder() != null ? InventoryTypeService.toVid(gr.reattach(esxHostMaster.getFolder())) : null;
        final String dataCenterVidMaster = esxHostMaster.getDatacenter() != null ? InventoryTypeService.toVid(gr.reattach(esxHostMaster.getDatacenter())) : null;
        final String vcVidMaster = esxHostMaster.getVirtualCenter() != null ? InventoryTypeService.toVid(gr.reattach(esxHostMaster.getVirtualCenter())) : null;

        return new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {

                // A missing tenant virtual center leaves the reference null. Only the datacenter
                // is created on demand.
                if (vcVidMaster != null) {
                    VirtualCenter vc = gr.getSingleByAttribute(VirtualCenter.class, null, "masterTenantVid", vcVidMaster);
                    esxHost.setVirtualCenter(vc);
                }
                if (dataCenterVidMaster != null) {
                    Datacenter datacenter = gr.getSingleByAttribute(Datacenter.class, null, "masterTenantVid", dataCenterVidMaster);
                    if (datacenter == null ) {
                        datacenter = createDatacenterWhenMissing(dataCenterVidMaster, tenantUuid);
                    }
                    esxHost.setDatacenter(datacenter);
                }
                if (clusterVidMaster != null) {
                    Cluster localCluster = gr.getSingleByAttribute(Cluster.class, null, "masterTenantVid", clusterVidMaster);

                    esxHost.setCluster(localCluster);
                    // The cluster is set even when no tenant copy exists, leaving the host without
                    // a cluster and raising a warning.
                    if (localCluster == null) {
                        alerter.l7warn("services.mt.no.data.error", EsxHost.class.getSimpleName(), masterTenantVid, clusterVidMaster);
                    }
                } else {
                    // A master host without a cluster clears the tenant host's cluster.
                    esxHost.setCluster(null);
                }
                // Unlike the cluster, a master host without a folder leaves the tenant folder
                // field as it is.
                if (folderVidMaster != null) {
                    Folder localFolder = gr.getSingleByAttribute(Folder.class, null, "masterTenantVid", folderVidMaster);
                    esxHost.setFolder(localFolder);
                    if (localFolder == null) {
                        alerter.l7warn("services.mt.no.data.error", EsxHost.class.getSimpleName(), masterTenantVid, folderVidMaster);
                    }
                }
                if (CollectionUtils.isNotNullAndNotEmpty(datastoreMasterVids)) {
                    criteria.get(0).setValues(datastoreMasterVids);
                    ListResult list = gr.getList(Datastore.class, Filter.create(criteria));
                    esxHost.setDatastores(list.getList());
                }
                if (CollectionUtils.isNotNullAndNotEmpty(networkMasterVids)) {
                    criteria.get(0).setValues(networkMasterVids);
                    ListResult list = gr.getList(Network.class, Filter.create(criteria));
                    esxHost.setNetworks(list.getList());
                }
                return (T) (gr.save(esxHost));
            }
        }.runAsSystem(tenantUuid);
    }

    /**
     * Reads the master datacenter as master system. The tenant copy is saved inside
     * updateDataCenter under the tenant context, and the saved copy is returned.
     */
    private Datacenter createDatacenterWhenMissing(String datacenterMasterVid, String tenantUuid) throws Exception {
        Datacenter result = new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                Long datacenterId = InventoryTypeService.getIdFromVid(datacenterMasterVid);
                Datacenter datacenterMaster = gr.get(Datacenter.class, datacenterId);
                Datacenter datacenter = datacenterMaster.cloneInstance(datacenterMasterVid);
                return (T) updateDataCenter(datacenter, tenantUuid);
            }
        }.runAsMasterSystem();
        return result;
    }

    private Datacenter updateDataCenter(Datacenter item, String tenantUuid) throws Exception {

        final String masterTenantVid = item.getMasterTenantVid();
        // Reads in the caller's context, which is master system when reached through
        // createDatacenterWhenMissing.
        Datacenter dataCenterMaster = (Datacenter) gr.get(Datacenter.class, InventoryTypeService.getIdFromVid(masterTenantVid));
        // An already saved tenant copy is just refreshed from the master.
        if (item.getId() != null) {
            return saveItem(item, dataCenterMaster, tenantUuid);
        }

        final String discoverItemVidMaster = dataCenterMaster.getDiscoveryItem() != null ? InventoryTypeService.toVid(gr.reattach(dataCenterMaster.getDiscoveryItem())) : null;
        final String vcVidMaster = dataCenterMaster.getVirtualCenter() != null ? InventoryTypeService.toVid(gr.reattach(dataCenterMaster.getVirtualCenter())) : null;
        final String folderVidMaster = dataCenterMaster.getFolder() != null ? InventoryTypeService.toVid(gr.reattach(dataCenterMaster.getFolder())) : null;

        Datacenter datacenter = new RunAsClosure() {
            @Override
            public <T> T execute() {

                // A missing tenant discovery item or virtual center becomes null silently. Only a
                // missing folder raises a warning.
                if (discoverItemVidMaster != null) {
                    VmwareDiscoveryItem vmwareDiscoveryItem = gr.getSingleByAttribute(VmwareDiscoveryItem.class, null, "masterTenantVid", discoverItemVidMaster);
                    item.setDiscoveryItem(vmwareDiscoveryItem);
                }
                if (vcVidMaster != null) {
                    VirtualCenter vc = gr.getSingleByAttribute(VirtualCenter.class, null, "masterTenantVid", vcVidMaster);
                    item.setVirtualCenter(vc);

                }
                if (folderVidMaster != null) {
                    Folder localFolder = gr.getSingleByAttribute(Folder.class, null, "masterTenantVid", folderVidMaster);
                    item.setFolder(localFolder);
                    if (localFolder == null) {
                        alerter.l7warn("services.mt.no.data.error", Datacenter.class.getSimpleName(), masterTenantVid, folderVidMaster);
                    }
                }
                return (T) (gr.save(item));
            }
        }.runAsSystem(tenantUuid);
        return datacenter;
    }

    /**
     * Applies the master's fields to the tenant item and saves the result in that tenant's
     * context.
     */
    protected <T extends CanAssignToTenant> T saveItem(T item, Identifiable  masterItem, String tenantUuid) throws Exception {
        return new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) gr.save(item.updateItem(masterItem));
            }
        }.runAsSystem(tenantUuid);
    }

    /**
     * Does nothing unless multitenancy is enabled and the caller is the master tenant. For each
     * tenant using the host's cluster, it ensures a tenant host copy, its IO filter daemon info
     * and a tenant transporter, then rebuilds that tenant's transporter host references.
     */
    public  void handleAddTransporterIoFilterInLocalTenant(EsxHost esxHost, TransporterHost transporterHost, ClusterIoFilterInfo ioFilterInfo) {
        if (MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant()){

            // The try wraps the whole tenant loop, so one failing tenant is only reported and
            // every tenant after it is skipped.
            try {

                Cluster cluster = gr.reattach(esxHost.getCluster());
                List<Tenant> tenants = tenantInventoryDiscoverService.listTenantUsedCluster(cluster);
                for (final Tenant tenant : tenants) {
                    String tenantUuid = tenant.getUuid();
                    String masterTransporterHostVid = InventoryTypeService.toVid(transporterHost);
                    alerter.l7info("service.realtime.replication.setting.up.start.handle.tenant.transporter", tenantUuid, esxHost.getHostname(), cluster.getName(), masterTransporterHostVid);
                    new RunAsClosure() {
                        @Override
                        public <T> T execute() throws Exception {
                            // get the transporter from local tenant
                            TransporterHost finalTranLocal = gr.getSingleByAttribute(TransporterHost.class, null, "masterTenantVid", masterTransporterHostVid);

                            VmwareIoFilterDaemonInfo ioFilterDaemonInfoLocal = new VmwareIoFilterDaemonInfo();
                            EsxHost esxHostLocal = gr.getSingleByAttribute(EsxHost.class, null, "masterTenantVid", InventoryTypeService.toVid(esxHost));
                            Cluster clusterLocal = gr.getSingleByAttribute(Cluster.class, null, "masterTenantVid", InventoryTypeService.toVid(cluster));;
                            if (esxHostLocal != null) {
                                // At most one daemon info is kept per tenant host. An existing one
                                // is reused unchanged, including its cluster and masterTenantVid.
                                VmwareIoFilterDaemonInfo vmwareIoFilterExitsLocal = gr.getSingleByAttribute(VmwareIoFilterDaemonInfo.class, null, "esxHost", esxHostLocal);
                                if (vmwareIoFilterExitsLocal == null) {
                                    ioFilterDaemonInfoLocal.setEsxHost(esxHostLocal);
                                    ioFilterDaemonInfoLocal.setCluster(clusterLocal);
                                    // The daemon info's masterTenantVid is the master
                                    // transporter's vid, not the host's.
                                    ioFilterDaemonInfoLocal.setMasterTenantVid(masterTransporterHostVid);
                                    ioFilterDaemonInfoLocal = gr.save(ioFilterDaemonInfoLocal);

                                    alerter.l7info("service.realtime.replication.setting.up.update.tenant.ioFilterDaemonInfo", tenantUuid, esxHostLocal.getHostname());
                                } else {
                                    alerter.l7info("service.realtime.replication.setting.up.nothing.tenant.ioFilterDaemonInfo", tenantUuid, esxHostLocal.getHostname());
                                    ioFilterDaemonInfoLocal = vmwareIoFilterExitsLocal;
                                }
                            } else {
                                // createHostWhenMissing returns nothing, so the new tenant host is
                                // read back by its masterTenantVid. A fresh host has no daemon
                                // info yet, so one is created without checking.
                                String masterTenantVid = InventoryTypeService.toVid(esxHost);
                                createHostWhenMissing(masterTenantVid, tenantUuid );
                                esxHostLocal = gr.getSingleByAttribute(EsxHost.class, null, "masterTenantVid", masterTenantVid );
                                ioFilterDaemonInfoLocal.setEsxHost(esxHostLocal);
                                ioFilterDaemonInfoLocal.setCluster(clusterLocal);
                                ioFilterDaemonInfoLocal.setMasterTenantVid(masterTransporterHostVid);
                                ioFilterDaemonInfoLocal = gr.save(ioFilterDaemonInfoLocal);
                                alerter.l7info("service.realtime.replication.setting.up.update.tenant.ioFilter.daemon", tenantUuid, esxHostLocal.getHostname());
                            }


                            // A tenant transporter is only created when none exists for this
                            // master transporter. An existing one keeps its own daemon info link
                            // and only gets the version update below.
                            if (finalTranLocal == null) {
                                EditTransporterResponse response1 = vmwareIoFilterDaemonTransporterService.addIoFilterDaemon(esxHostLocal, finalTranLocal);
                                finalTranLocal = response1.getTransporterHost();
                                alerter.l7info("service.realtime.replication.setting.up.save.iofilter.transporter.tenant", tenantUuid, finalTranLocal.getHost());
                                finalTranLocal.setMasterTenantVid(masterTransporterHostVid);
                                finalTranLocal.setVmwareIoFilterDaemonInfo(ioFilterDaemonInfoLocal);
                            }

                            // Runs on every call, so the tenant transporter's version always
                            // follows the cluster IO filter passed in.
                            finalTranLocal.getRuntimeInfo().setVersion(ioFilterService.getExtractFullVersion(ioFilterInfo.getId()));

                            gr.save(finalTranLocal);
                            alerter.l7info("service.realtime.replication.setting.up.finished.handle.tenant.transporter", tenantUuid, finalTranLocal.getHost());
                            return null;
                        }
                    }.runAsSystem(tenant.getUuid());

                    // Collects the master ids behind the tenant's assigned transporters. Two
                    // assigned transporters whose master vids resolve to ids 12 and 15 give [12,
                    // 15].
                    List ids =  new RunAsClosure(){
                        @Override
                        public <T> T execute() {
                            List<TransporterHost> all = gr.getAll(TransporterHost.class);
                            return (T) all.stream().filter( t -> MultiTenantUtils.isAssignedTransporter(t)).map( t -> InventoryTypeService.getIdFromVid(t.getMasterTenantVid())).collect(Collectors.toList());
                        }
                    }.runAsSystem(tenant.getUuid());

                    alerter.l7info("services.mt.assigned.transporter.save.reference.setup.rtr", tenant.getUuid(), ids);
                    // Replaces the tenant's transporter host list rather than adding to it, and
                    // saves outside the tenant closure.
                    tenant.setTransporterHosts(gr.get(TransporterHost.class, ids));
                    gr.save(tenant);

                }
            } catch (Exception e) {
                alerter.error(e);
            }
        }
    }

}
