/*
 * Keeps the local record of vCloud vApps in step with a vCloud Director and reads vApp state back
 * for savepoints. store merges a vApp query record and its details onto the stored vApp, or a new
 * one, together with its storage entry and networks. refresh fetches those two objects live and
 * passes them to store. collectVappMetadata builds a VappMetadata in two steps: first from the
 * stored entity and the savepoint request, then from live network, metadata, access and startup
 * data. The other public methods look up, save or remove entities through the generic resolver, or
 * open a short-lived VcloudService for one call on the director. Most of them wrap any Throwable
 * in VappServiceException.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.plugins.vcloud.job.backup.VappMetadata;
import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.hypervisors.vcloud.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.context.UpdateDiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.model.Organization;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VappNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VappStorage;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirector;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VappServiceException;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.libs.vcloud.model.ControlAccess;
import com.company.product.libs.vcloud.model.Metadata;
import com.company.product.libs.vcloud.model.MetadataEntry;
import com.company.product.libs.vcloud.model.NetworkConfigSection;
import com.company.product.libs.vcloud.model.StartupItem;
import com.company.product.libs.vcloud.model.StartupSection;
import com.company.product.libs.vcloud.model.VAppDetails;
import com.company.product.libs.vcloud.model.VAppRecord;
import com.company.product.libs.vcloud.model.VappNetworkConfig;
import com.company.product.libs.vcloud.service.VcloudService;
import com.company.product.libs.vcloud.util.VcloudDirectorConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.rendering.util.EventRenderingUtils;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.i18n.Lang;
import com.company.product.services.savepoint.core.call.CreateSavepointMetadataRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class VappService {

    /**
     * Discovery alerter; every message here is passed as a message key plus arguments, such as the
     * vDC and vApp names.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;
    /**
     * Generic resolver used for every lookup, save, remove, reattach and read block in this
     * service.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    private VirtualDatacenterService virtualDatacenterService;
    @Autowired
    private VirtualMachineService virtualMachineService;

    /**
     * Inserts or updates the vApp from a query record and its details in one transaction, and
     * rolls back on any Throwable. It returns the saved instance, or null without saving when the
     * vDC is not yet stored for the context's discovery item.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public Vapp store(VAppRecord rec, VAppDetails details, DiscoveryContext context) throws VappServiceException {
        try {
            String vappName = rec.getName();
            String vdcName = rec.getVdcName();
            // The vDC is identified by the UUID taken from the record's href, scoped to the
            // current discovery item.
            String vdcUuid = VcloudUtils.getUuidFromDetailLink(rec.getVdcHref());
            String vappUuid = VcloudUtils.toMorId(details.getId());
            //warning -- vappUuid is MorId instead of Id

            VirtualDatacenter vdc = virtualDatacenterService.getByUuidAndDiscoveryItem(vdcUuid, context.getVcloudDiscoveryItem());

            // A vApp whose vDC was not discovered is only logged and skipped, so callers must
            // handle a null result.
            if (vdc == null) {
                alerter.l7info("vcloud.services.discovery.vapp.vdc.not.found", new Object[]{vdcName, vappName});
                return null;
            }
            // The lookup key is in the same toMorId form that setUuid writes below, so a rerun
            // finds the stored vApp and does not create a second one.
            Vapp vApp = getByUuidAndVdc(vappUuid, vdc);
            if (vApp == null)
                vApp = new Vapp();

            DateTime currentDatetime = DatetimeUtils.getCurrentDatetime();

            // Numeric fields come as strings: null gives 0, "14" gives 14, and a non-numeric
            // string throws NumberFormatException, which aborts the store. Boolean.parseBoolean
            // gives false for null or anything other than "true" in any case.
            vApp.setLowestHardwareVersionInVApp(rec.getLowestHardwareVersionInVApp() != null ? Integer.parseInt(rec.getLowestHardwareVersionInVApp()) : 0)
                    .setIsEnabled(Boolean.parseBoolean(rec.getIsEnabled()))
                    .setIsBusy(Boolean.parseBoolean(rec.getIsBusy()))
                    .setHonorBootOrder(Boolean.parseBoolean(rec.getHonorBootOrder()))
                    .setIsAutoNature(Boolean.parseBoolean(rec.getIsAutoNature()))
                    .setIsDeployed(Boolean.parseBoolean(rec.getIsDeployed()))
                    .setIsExpired(Boolean.parseBoolean(rec.getIsExpired()))
                    .setIsInMaintenanceMode(Boolean.parseBoolean(rec.getIsInMaintenanceMode()))
                    .setIsVdcEnabled(Boolean.parseBoolean(rec.getIsVdcEnabled()))
                    .setStatus(rec.getStatus())
                    .setPvdcHighestSupportedHardwareVersion(rec.getPvdcHighestSupportedHardwareVersion() != null ? Integer.parseInt(rec.getPvdcHighestSupportedHardwareVersion()) : 0)
                    .setDeploymentLeaseInSeconds(details.getDeploymentLeaseInSeconds())
                    .setStorageLeaseInSeconds(details.getStorageLeaseInSeconds())
                    .setStorageLeaseExpiration(details.getStorageLeaseExpiration())
                    .setMemoryAllocationMB(rec.getMemoryAllocationMB() == null ? 0 : Long.parseLong(rec.getMemoryAllocationMB()))
                    .setUpdated(currentDatetime)
                    .setUuid(VcloudUtils.toMorId(details.getId()))
                    .setOwnerName(rec.getOwnerName())
                    .setDescription(details.getDescription())
                    .setPowerState(VcloudUtils.convertVappPowerState(rec.getStatus()))
                    .setCondition(Hierarchical.CONDITION.NORMAL)
            ;
            // Only a vApp that was never saved gets its vDC, discovery item and added time, so an
            // existing vApp keeps its first added timestamp.
            if (vApp.getId() == null) {
                vApp.setVdc(vdc)
                        .setDiscoveryItem(context.getVcloudDiscoveryItem())
                        .setAdded(currentDatetime);
            }
            // The name is set before the storage and network names below are built from it.
            vApp.setName(vappName);
            alerter.l7info("vcloud.services.discovery.found.vapp", new Object[]{vApp.getName()});

            //过滤 Storage
            VappStorage vappStorage = null;
            // A vApp that was never saved cannot own a stored VappStorage, so the query runs only
            // for persisted vApps.
            if (vApp.getId() != null) {
                vappStorage = gr.getSingleByAttribute(VappStorage.class, null,
                        "usedInVapp", vApp);
            }
            // A new storage entry is linked to this vApp and marked valid; an existing one keeps
            // its valid flag.
            if (vappStorage == null) {
                vappStorage = new VappStorage();
                vappStorage.setUsedInVapp(vApp).setValid(true);
            }
            // Capacity and allocation are both taken from the record's storageKB, so they always
            // match. A vApp named "web" gets the storage name "web Storage".
            vappStorage.setName(String.format("%s Storage", vApp.getName()))
                    .setCapacityInKb(rec.getStorageKB() == null ? 0 : Long.parseLong(rec.getStorageKB()))
                    .setAllocatedInKb(rec.getStorageKB() == null ? 0L : Long.parseLong(rec.getStorageKB()))
                    .setUpdated(currentDatetime);
            // The storage entry is linked into the vApp's collection before the single save at the
            // end.
            vApp.getVappStorages().add(vappStorage);

            //过滤 Network
            if (details.getNetworkConfigs() != null) {
                for (VappNetworkConfig networkConfig : details.getNetworkConfigs()) {
                    String networkName = networkConfig.getNetworkName();
                    // Networks named NETWORK_NONE, compared after lowercasing, are skipped. A null
                    // network name throws here and fails the whole store.
                    if (networkName.toLowerCase().equals(VcloudDirectorConstants.NETWORK_NONE))
                        continue;
                    String parentNetworkName = networkConfig.getParentNetworkName();

                    VappNetwork vappNetwork = null;
                    // An existing network is matched by name within this vApp; a new vApp always
                    // gets new network objects.
                    if (vApp.getId() != null) {
                        vappNetwork = gr.getSingleByAttribute(VappNetwork.class, null,
                                new Object[]{"name", networkName, "usedInVapp", vApp});
                    }
                    if (vappNetwork == null) {
                        vappNetwork = new VappNetwork();
                        vappNetwork.setName(networkName);
                        vappNetwork.setUsedInVapp(vApp);
                    }

                    // The parent is looked up by name among the networks of this vApp's vDC. If
                    // none is stored, the parent is set to null.
                    VdcNetwork parentNetwork =
                            gr.getSingleByAttribute(VdcNetwork.class, null,
                                    new Object[]{"name", parentNetworkName, "usedInVdc", vdc});
                    vappNetwork.setDeployed(networkConfig.getIsDeployed())
                            .setRetainResources(networkConfig.getRetainNetInfoAcrossDeployments())
                            .setFenceMode(networkConfig.getFenceMode())
                            .setParentNetwork(parentNetwork)
                            .setUpdated(currentDatetime)
                            .setCondition(Hierarchical.CONDITION.NORMAL);

                    alerter.l7info("vcloud.services.discovery.found.vapp.network", new Object[]{vappNetwork.getName(), vApp.getName()});

                    vApp.getVappNetworks().add(vappNetwork);
                    // The context map is keyed by network name, so a later config with the same
                    // name replaces the earlier entry.
                    context.getVappNetworks().put(vappNetwork.getName(), vappNetwork);
                }
            }

            // Callers should use the returned instance, because it is the object the resolver
            // saved.
            return gr.save(vApp);
        } catch (Throwable t) {
            // Wrapping the Throwable in VappServiceException lets the transaction roll back and
            // gives callers one exception type.
            throw new VappServiceException(t);
        }
    }

    /**
     * Removes the given vApps in one resolver call; unlike remove(Vapp, boolean), it does not
     * remove their VMs first.
     */
    public void remove(Collection<Vapp> vapps) throws VappServiceException {
        try {
            gr.remove(vapps);
        } catch (Throwable t) {
            throw new VappServiceException(t);
        }
    }

    /**
     * Lists the vApps of one vDC, ordered by the NAME_ASC_CI restriction.
     */
    public List<Vapp> getByVirtualDatacenter(VirtualDatacenter vdc) throws VappServiceException {
        try {
            return
                    gr.getMultipleByAttribute(Vapp.class,
                            Restriction.NAME_ASC_CI, "vdc", vdc);
        } catch (Throwable t) {
            throw new VappServiceException(t);
        }
    }

    /**
     * The uuid must be in the toMorId form that store writes; null comes back when no vApp in that
     * vDC matches.
     */
    public Vapp getByUuidAndVdc(String uuid, VirtualDatacenter vdc) throws VappServiceException {
        try {
            return
                    gr.getSingleByAttribute(Vapp.class,
                            null, "uuid", uuid, "vdc", vdc);
        } catch (Throwable t) {
            throw new VappServiceException(t);
        }
    }

    /**
     * Lists every vApp discovered through the given discovery item, ordered by the NAME_ASC_CI
     * restriction.
     */
    public List<Vapp> getWithDiscoveryItem(VcloudDiscoveryItem di) throws VappServiceException {
        try {
            return
                    gr.getMultipleByAttribute(Vapp.class, Restriction.NAME_ASC_CI, "discoveryItem", di);
        } catch (Throwable t) {
            throw new VappServiceException(t);
        }
    }

    /**
     * The request's source object must be a Vapp, or the cast throws and is wrapped. Stored fields
     * are copied first and live director data second, all on the same metadata object.
     */
    public VappMetadata collectVappMetadata(CreateSavepointMetadataRequest vmMetadataRequest
    ) throws VappServiceException {
        try {
            Vapp vApp = gr.reattach((Vapp) vmMetadataRequest.getSourceObject());

            VappMetadata metadata = new VappMetadata();
            updateFromVappEntity(vmMetadataRequest, metadata);
            updateFromPhysicalVapp(vApp, metadata);
            return metadata;
        } catch (Throwable t) {
            throw new VappServiceException(t);
        }
    }

    //======================================================================================
    //helper method
    private void updateFromVappEntity(final CreateSavepointMetadataRequest vmMetadataRequest,
                                      final VappMetadata metadata) throws Exception {
        // The request's own Vapp is reattached inside the read block, so the chain from vDC to
        // organization to director is walked within it. A missing vDC or organization throws a
        // NullPointerException.
        final Vapp vApp = (Vapp) vmMetadataRequest.getSourceObject();
        gr.read(() -> {
            Vapp localVapp = gr.reattach(vApp);
            VirtualDatacenter vdc = localVapp.getVdc();
            Organization org = vdc.getOrganization();
            VcloudDirector vcloudDirector = org.getVcloudDirector();

            metadata.setName(localVapp.getName());
            metadata.setDescription(localVapp.getDescription());
            metadata.setUuid(localVapp.getUuid());
            metadata.setEnabled(localVapp.isEnabled());
            metadata.setBusy(localVapp.isBusy());
            metadata.setAutoNature(localVapp.isAutoNature());
            metadata.setDeployed(localVapp.isDeployed());
            metadata.setIsExpired(localVapp.isExpired());
            metadata.setInMaintenanceMode(localVapp.isInMaintenanceMode());
            metadata.setVdcEnabled(localVapp.isVdcEnabled());
            metadata.setOwnerName(localVapp.getOwnerName());
            metadata.setStatus(localVapp.getStatus());
            metadata.setLowestHardwareVersionInVApp(localVapp.getLowestHardwareVersionInVApp());
            metadata.setPvdcHighestSupportedHardwareVersion(localVapp.getPvdcHighestSupportedHardwareVersion());
            metadata.setHonorBootOrder(localVapp.isHonorBootOrder());
            metadata.setDeploymentLeaseInSeconds(localVapp.getDeploymentLeaseInSeconds());
            metadata.setStorageLeaseInSeconds(localVapp.getStorageLeaseInSeconds());
            metadata.setStorageLeaseExpiration(localVapp.getStorageLeaseExpiration());
            metadata.setMemoryAllocationMB(localVapp.getMemoryAllocationMB());

            metadata.setVdcName(vdc.getName());
            metadata.setOrgName(org.getName());
            metadata.setVcloudDirectorName(vcloudDirector.getName());
            // The job fields and expiry are copied as they are from the savepoint request, not
            // from the vApp.
            metadata.setJobUuid(vmMetadataRequest.getJobUuid());
            metadata.setJobName(vmMetadataRequest.getJobName());
            metadata.setJobScheduleName(vmMetadataRequest.getJobScheduleName());
            metadata.setExpired(vmMetadataRequest.getExpired());
            // The request's protected policy is converted to the plugin's
            // SAVEPOINT_PROTECTED_POLICY type through DtoHelperService.
            metadata.setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class,
                    vmMetadataRequest.getProtectedPolicy()
                    )
            );

            metadata.setUseJobRetention(vmMetadataRequest.getUseJobRetention()).
                    setBackupEncryptionInfo(vmMetadataRequest.getBackupEncryptionInfo());
        });
    }

    private void updateFromPhysicalVapp(final Vapp vApp, final VappMetadata metadata) throws Exception {
        // The service is built from the host info the resolver derives for this vApp;
        // try-with-resources closes it even when a call fails.
        try (VcloudService vCloudService =
                     VcloudUtils.createVcloudService(
                             VcloudUtils.toHostInfo(gr, vApp))
        ) {
            String vAppUuid = vApp.getUuid();

            NetworkConfigSection networkConfigSection =
                    vCloudService.getVAppNetworkConfigSection(vAppUuid);
            // The network section is stored as XML raw data only when both the section and its
            // serialized form are non-null; otherwise networkInfos stays unset.
            if (networkConfigSection != null) {
                String rawData = vCloudService.createXmlRawData(networkConfigSection);
                if (rawData != null) {
                    metadata.setNetworkInfos(rawData);
                }
            }


            // The list is attached before the fetch, so metadatas is an empty list, never null,
            // when the vApp has no metadata entries.
            List<VappMetadata.Metadata> metadataList = new ArrayList<>();
            metadata.setMetadatas(metadataList);
            Metadata rawMetadata = vCloudService.getVAppMetadata(vAppUuid);
            if (rawMetadata != null &&
                    rawMetadata.getEntries() != null && rawMetadata.getEntries().size() > 0) {
                VappMetadata.Metadata data;
                // Each director metadata entry is copied field by field: key, type, value, domain
                // visibility and domain value.
                for (MetadataEntry rec : rawMetadata.getEntries()) {
                    data = new VappMetadata.Metadata();

                    data.setKey(rec.getKey());
                    data.setType(rec.getType());
                    data.setValue(rec.getValue());
                    data.setDomainVisibility(rec.getDomainVisibility());
                    data.setDomainValue(rec.getDomainValue());

                    metadataList.add(data);
                }
            }
            //获取访问权限控制

            ControlAccess controlAccess = vCloudService.getVappControlAccessByUuid(vAppUuid);
            // Control access is set only when the director returns it. Per-user access settings
            // are copied only from a non-empty map, so an empty map leaves them unset.
            if (controlAccess != null) {
                VappMetadata.ControlAccess metaControlAccess = new VappMetadata.ControlAccess();
                metaControlAccess.setIsSharedToEveryone(controlAccess.getIsSharedToEveryone());
                metaControlAccess.setEveryoneAccessLevel(controlAccess.getEveryoneAccessLevel());
                if (controlAccess.getAccessSettingMap() != null && controlAccess.getAccessSettingMap().size() > 0) {
                    metaControlAccess.setAccessSettings(controlAccess.getAccessSettingMap());
                }
                metadata.setControlAccess(metaControlAccess);
            }

            //获取StartUp Items
            List<VappMetadata.StartupItem> startupItemList = new ArrayList<>();
            // As with metadatas, startupItems is always a list, and stays empty when there is no
            // startup section or it has no items.
            metadata.setStartupItems(startupItemList);
            StartupSection startupSection = vCloudService.getVappStartupSectionByUuid(vAppUuid);
            if (startupSection != null && startupSection.getStartupItems() != null &&
                    startupSection.getStartupItems().size() > 0) {
                // Startup items keep the director's order, id, start and stop actions and delays.
                for (StartupItem item : startupSection.getStartupItems()) {
                    VappMetadata.StartupItem startupItem = new VappMetadata.StartupItem();
                    startupItem.setId(item.getId());
                    startupItem.setOrder(item.getOrder());
                    startupItem.setStartAction(item.getStartAction());
                    startupItem.setStartDelay(item.getStartDelay());
                    startupItem.setStopAction(item.getStopAction());
                    startupItem.setStopDelay(item.getStopDelay());
                    startupItemList.add(startupItem);
                }
            }
        }
    }

    /**
     * Reattaches the vApp and saves its new condition. A null currentDatetime stamps the current
     * time, so one timestamp can be shared across a batch by passing it in.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setCondition(Vapp vApp, Hierarchical.CONDITION condition, @N DateTime currentDatetime) throws VappServiceException {
        try {
            vApp = gr.reattach(vApp);
            vApp.setCondition(condition);
            vApp.setUpdated(currentDatetime == null ? DatetimeUtils.getCurrentDatetime() : currentDatetime);
            gr.save(vApp);
        } catch (Throwable t) {
            throw new VappServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setPowerState(Vapp vApp, VmSummaryProvider.POWER_STATE state) throws VappServiceException {
        try {
            vApp = gr.reattach(vApp);
            vApp.setPowerState(state);
            gr.save(vApp);
        } catch (Throwable t) {
            throw new VappServiceException(t);
        }
    }

    /**
     * The vApp's VMs are removed before the vApp itself. When now is true, the removal is flushed
     * at once instead of waiting for the resolver's normal flush.
     */
    public void remove(Vapp vApp, boolean now) throws VappServiceException {
        try {
            virtualMachineService.removeAllByVapp(vApp);
            if (now) gr.removeAndFlush(new Identifiable[]{vApp});
            else gr.remove(new Identifiable[]{vApp});
        } catch (Throwable t) {
            throw new VappServiceException(t);
        }
    }

    /**
     * Deletes the vApp on the director by its uuid; the local entity is not removed here.
     */
    public void destroyVapp(Vapp vApp) throws VappServiceException {
        try (VcloudService vCloudService =
                     VcloudUtils.createVcloudService(VcloudUtils.toHostInfo(gr, vApp))
        ) {
            vCloudService.deleteVapp(vApp.getUuid());
        } catch (Throwable t) {
            throw new VappServiceException(t);
        }
    }

    /**
     * Asks the director for the live record. A vApp the director no longer returns counts as not
     * running, rather than as an error.
     */
    public boolean isRunning(Vapp vApp) throws VappServiceException {
        try (VcloudService vCloudService =
                     VcloudUtils.createVcloudService(VcloudUtils.toHostInfo(gr, vApp))
        ) {
            VAppRecord vAppRecord = vCloudService.getVappByUuid(vApp.getUuid());
            return (vAppRecord != null && VcloudConstants.VAPP_VM_STATUS.isRunning(vAppRecord.getStatus()));
        } catch (Throwable t) {
            throw new VappServiceException(t);
        }
    }

    /**
     * When now is true, the network's removal is flushed at once; otherwise it goes through the
     * resolver's normal remove.
     */
    public void removeVappNetwork(VappNetwork vappNetwork, boolean now) throws VappServiceException {
        try {
            if (now) gr.removeAndFlush(new Identifiable[]{vappNetwork});
            else gr.remove(new Identifiable[]{vappNetwork});
        } catch (Throwable t) {
            throw new VappServiceException(t);
        }
    }

    /**
     * Re-reads the vApp from the director and stores it again, without throwing. Any failure
     * instead saves the vApp with condition INACCESSIBLE and returns it.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public Vapp refresh(Vapp vApp) {
        VcloudService vCloudService = null;
        try {
            vApp = gr.reattach(vApp);
            vCloudService = VcloudUtils.createVcloudService(VcloudUtils.toHostInfo(gr, vApp));
            VAppRecord vAppRecord = vCloudService.getVappByUuid(vApp.getUuid());
            // A missing record or missing details is turned into an exception so that both cases
            // reach the INACCESSIBLE branch below.
            if (vAppRecord == null)
                throw new Exception();
            VAppDetails vAppDetails = vCloudService.getVAppDetails(vAppRecord);
            if (vAppDetails == null)
                throw new Exception();

            VcloudDiscoveryItem di = vApp.getDiscoveryItem();
            // The update context carries the vApp's own discovery item, so store resolves the vDC
            // within the same discovery scope.
            UpdateDiscoveryContext updateDiscoveryContext = new UpdateDiscoveryContext(di, null);
            // store returns null when the vDC is no longer stored, and refresh then returns null
            // too.
            vApp = this.store(vAppRecord, vAppDetails, updateDiscoveryContext);

        } catch (Throwable t) {
            // If the reattach itself failed, this marks and saves the instance the caller passed
            // in.
            vApp.setCondition(Hierarchical.CONDITION.INACCESSIBLE);
            vApp = gr.save(vApp);
        } finally {
            // Errors from close are swallowed, so they cannot replace the refreshed or
            // INACCESSIBLE result.
            try {
                if (vCloudService != null)
                    vCloudService.close();
            } catch (Exception e) {
                //ignoring
            }
        }
        return vApp;

    }

    /**
     * Gives the display title of the vApp's condition. A disabled vApp always shows the localized
     * "disabled" text, whatever its condition.
     */
    public String resolveStatus(Vapp vApp) {

        String statusString = EventRenderingUtils.getConditionTitle(vApp.getCondition());
        if (!vApp.isEnabled()) {
            statusString = Lang.get("vcloud.services.discovery.condition.disabled");
        }
        return statusString;
    }

    /**
     * 获取所有vapp下的vapp网络
     *
     * @param vdcNetwork vcd网络实体
     * @return List<VappNetwork>
     * @throws VappServiceException vapp异常
     */
    public List<VappNetwork> getAllVappNetworkByVdcNetwork(VdcNetwork vdcNetwork) throws VappServiceException {
        try {
            // No ordering restriction is passed, so the order of the returned networks is not
            // defined here.
            return gr.getMultipleByAttribute(VappNetwork.class, null, "parentNetwork", vdcNetwork);
        } catch (Throwable t) {
            throw new VappServiceException(t);
        }
    }
}
