/*
 * Turns VMware plugin savepoints into generic Savepoint records and maps their stored JSON VM
 * metadata back onto the current VMware inventory. wrapSavepoint copies plugin fields, parses the
 * metadata into VmMetadata to set protection, copy and migration state, and builds one Disk and
 * one Nic per plugin entry. getSavepointMetadata reads the same JSON and, inside a resolver read,
 * resolves vCenter, host, resource pool, folder, datastores and networks into inventory vids. The
 * three edit methods share one pattern: pick the original or current metadata string, parse it or
 * start empty, change some fields, and serialize it back to UTF-8 JSON bytes. Removal goes either
 * to backup-object savepoint removal or to snapshot removal on a live VM.
 */
package com.company.product.hypervisors.vmware.savepoint.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PboNic;
import com.company.product.api.plugin.plugins.vmware.job.backup.VmMetadata;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginSavepoint;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.DatacenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreService;
import com.company.product.hypervisors.vmware.discovery.core.services.FolderService;
import com.company.product.hypervisors.vmware.discovery.core.services.NetworkService;
import com.company.product.hypervisors.vmware.discovery.core.services.ResourcePoolService;
import com.company.product.hypervisors.vmware.discovery.core.services.VirtualCenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DatastoreServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.NetworkServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.snapshot.SnapshotService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Nic;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.processing.AbstractSavepointProcessingIntegration;
import com.company.product.services.savepoint.processing.SavepointMetadata;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegrationException;
import com.company.product.services.savepoint.processing.call.GetMetadataInfoResponse;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Spring component holding the VMware-specific savepoint steps. Every dependency is
 * field-injected, so it must be built by the Spring container rather than with new.
 */
@Component
public class VmwareSavepointProcessingIntegration extends AbstractSavepointProcessingIntegration {

    @Autowired
    private SnapshotService snapshotService;

    @Autowired
    private VirtualCenterService virtualCenterService;

    @Autowired
    private EsxHostService esxHostService;

    @Autowired
    private FolderService folderService;

    @Autowired
    private DatastoreService datastoreService;

    @Autowired
    private DatacenterService datacenterService;

    @Autowired
    private NetworkService networkService;

    /**
     * Resolver whose read callback wraps every inventory lookup done by getSavepointMetadata.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Backup alerter that receives the warning when a savepoint's hardware version cannot be
     * parsed.
     */
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    /**
     * Used only when the metadata names a resource pool. A pool it finds replaces the host as the
     * restore location vid.
     */
    @Autowired
    ResourcePoolService resourcePoolService;

    /**
     * Repository-backed variant: the storage vid comes from the backup object's repository and is
     * then stamped on every disk of the wrapped savepoint.
     */
    @Override
    public Savepoint wrapSavepoint(
            final BackupObject bo, final AbstractPluginSavepoint psp) {
        return this.wrapSavepoint(psp, InventoryTypeService.toVid(bo.getRepository()));
    }

    /**
     * Deliberately does nothing, so an existing Savepoint is never refreshed from a VMware plugin
     * savepoint.
     */
    @Override
    public void updateSavepoint(final Savepoint sp, final AbstractPluginSavepoint psp) {
        // NOP
    }

    /**
     * Tape variant: the same conversion, but the storage vid is derived from the cartridge instead
     * of a repository.
     */
    @Override
    public Savepoint wrapTapeSavepoint(final TapeCartridge cartridge, final AbstractPluginSavepoint psp) {
        return this.wrapSavepoint(psp, InventoryTypeService.toVid(cartridge));
    }

    /**
     * Builds a Savepoint from a VMware plugin savepoint. Any other plugin savepoint type is
     * rejected with FeatureNotSupportedException before any work is done.
     */
    private Savepoint wrapSavepoint(final AbstractPluginSavepoint psp, final String storageVid) {
        if (!(psp instanceof VmwarePluginSavepoint)) {
            throw new FeatureNotSupportedException();
        }

        final List<Disk> disks = new ArrayList<>(5);
        final List<Nic> nics = new ArrayList<>(5);
        final VmwarePluginSavepoint vmwarePsp = (VmwarePluginSavepoint)psp;

        // A hardware version that cannot be extracted is logged as a warning and stored as 0, so
        // the savepoint is still produced instead of failing.
        Long hwVersion = VmwareUtils.extractHwVersion(vmwarePsp.getHwVersion());
        if (hwVersion == null) {
            this.alerter.l7warn("services.bo.sp.invalid.version", String.valueOf(vmwarePsp.getHwVersion()));
            hwVersion = 0L;
        }
        // Memory is divided by 1024*1024, so a size reported in bytes becomes mebibytes, e.g.
        // 4294967296 becomes 4096. Check and removal states start as NEUTRAL and checked is
        // cleared. Source metadata bytes are decoded as UTF-8 JSON, or left null when absent.
        final Savepoint sp = new Savepoint()
                .setUuid(psp.getUuid())
                .setPreviousUuid(psp.getPreviousSavepointUuid())
                .setInternalSavepointIdentifier(psp.getInternalSavepointIdentifier())
                .setHwUuid(vmwarePsp.getHwUuid())
                .setHwVersion(hwVersion)
                .setType(DtoHelperService.convertTo(Savepoint.TYPE.class, psp.getType()))
                .setConsumed(psp.getConsumedSize())
                .setName(psp.getName())
                .setCoreCount(vmwarePsp.getCoreCount())
                .setMemorySize(vmwarePsp.getMemorySize() / (1024 * 1024))
                .setCheckState(Savepoint.CHECK_STATE.NEUTRAL)
                .setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL)
                .setChecked(null)
                .setCreated(psp.getCreated())
                .setVirtualDisks(disks)
                .setVirtualNics(nics)
                .setMetadata(
                        psp.getSourceItemMetadata() == null
                                ? null
                                : new String(psp.getSourceItemMetadata(), StandardCharsets.UTF_8))
                .setImmutableExpired(psp.getRetainUntilDate())
                .setBlockSize(psp.getBlockSize());
        // Only savepoints with metadata get protection, retention, copy date and schedule name.
        // Without metadata those fields keep whatever the Savepoint constructor sets.
        if (sp.getMetadata() != null) {
            final VmMetadata metadata = SerializationUtils.getSharedGsonInstance()
                    .fromJson(sp.getMetadata(), VmMetadata.class);

            // A stored expiry date takes precedence: it forces PROTECT_UNTIL and ignores the
            // stored protected policy. Only without an expiry is the metadata's policy converted.
            if (metadata.getExpired() != null) {
                sp.setExpirationDate(metadata.getExpired());
                sp.setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL);
            } else {
                sp.setProtectedPolicy(
                        DtoHelperService.convertTo(
                                Savepoint.PROTECTED_POLICY.class,
                                metadata.getProtectedPolicy())
                );
            }

            sp.setUseJobRetention(metadata.getUseJobRetention());
            sp.setCopyDate(metadata.getCopied());
            sp.setScheduleName(metadata.getJobScheduleName());
            // Overrides the NEUTRAL check state with MIGRATE_PENDING when the inherited check,
            // given the migrating federated repository UUID and this storage vid, says the
            // savepoint is still migrating.
            if (this.isMigratingPendingSavepoint(metadata.getMigratedByFederatedRepositoryUuid(), storageVid)) {
                sp.setCheckState(Savepoint.CHECK_STATE.MIGRATE_PENDING);
            }
        }
        // Each plugin disk becomes one Disk pointing back to this savepoint and carrying the
        // storage vid of the repository or cartridge it was read from. A null disk list yields no
        // disks.
        if (psp.getVirtualDisks() != null) {
            for (final PboDisk pboDisk : psp.getVirtualDisks()) {
                final Disk disk = new Disk()
                        .setIdentifier(pboDisk.getIdentifier())
                        .setCapacityInKb(pboDisk.getCapacityKb())
                        .setName(pboDisk.getName())
                        .setSavepoint(sp);
                disk.setStorageVid(storageVid);
                disks.add(disk);
            }
        }
        if (psp.getVirtualNics() != null) {
            for (final PboNic pboNic : psp.getVirtualNics()) {
                // A missing NIC identifier is stored as an empty string rather than null. The
                // network vid is always left null here, because networks are resolved only later
                // in getSavepointMetadata.
                final Nic nic = new Nic()
                        .setIdentifier(pboNic.getIdentifier() != null ? pboNic.getIdentifier() : "")
                        .setName(pboNic.getName())
                        .setNetworkVid(null)
                        .setSavepoint(sp);
                nics.add(nic);
            }
        }
        return sp;
    }

    /**
     * Returns null when the savepoint has no metadata. Otherwise it returns a
     * VmwareSavepointMetadata whose vids are null or empty wherever the inventory lookups found
     * nothing.
     */
    @Override
    public SavepointMetadata getSavepointMetadata(
            final Savepoint savepoint) throws SavepointProcessingIntegrationException {
        try {
            final String metadataString = savepoint.getMetadata();
            if (metadataString == null) {
                return null;
            }
            final VmMetadata metadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, VmMetadata.class);
            final VmwareSavepointMetadata result = new VmwareSavepointMetadata();

            // Lookups run inside the resolver read callback, and the result is filled from within
            // it. So the result is only complete after gr.read returns.
            this.gr.read(() -> {
                String luVid = null;
                String folderVid = null;

                // A vCenter instance UUID in the metadata selects the vCenter path. Without one,
                // the savepoint is treated as coming from a standalone ESX host, as the else
                // branch's comment states.
                if (metadata.getVcenterInstanceUuid() != null) {
                    final VirtualCenter vcenter = this.virtualCenterService.getByInstanceUuid(metadata.getVcenterInstanceUuid());

                    if (vcenter != null) {
                        final List<Datacenter> datacenters = this.datacenterService.getByVc(vcenter);

                        EsxHost host = null;
                        // The host is looked up first by managed-object id, then by hardware UUID
                        // if that yields nothing. When several hosts match, the first in the list
                        // is used.
                        List<EsxHost> hosts = this.esxHostService.getByMorId(vcenter, metadata.getHostMorId());
                        if (hosts.isEmpty()) {
                            hosts = this.esxHostService.getByUuid(vcenter, metadata.getHostUuid());
                        }
                        if (hosts.size() > 0) {
                            host = hosts.get(0);
                            luVid = InventoryTypeService.toVid(host);
                        }

                        // The location vid is overwritten in order: host first, then resource
                        // pool. So a found pool wins over a found host, and a missing pool leaves
                        // the host vid in place.
                        if (metadata.getResourcePoolMorId() != null) {
                            ResourcePool resourcePool = resourcePoolService.getByMorId(metadata.getResourcePoolMorId());
                            if (resourcePool != null) {
                                luVid = InventoryTypeService.toVid(resourcePool);
                            }
                        }

                        // The folder is looked up by the stored folder MorId via the
                        // UUID-and-vCenter lookup. A miss leaves the folder vid null.
                        if (metadata.getVmFolderMorId() != null) {
                            Folder folder = this.folderService.getByUuidAndVirtualCenter(metadata.getVmFolderMorId(), vcenter);
                            if (folder != null) {
                                folderVid = InventoryTypeService.toVid(folder);
                            }
                        }


                        // Datastore and network mappings need a host to check connectivity
                        // against. Without a host, the config datastore vid and disk and NIC maps
                        // stay unset.
                        if (host != null) {
                            this.setupMappings(metadata, result, host, datacenters);
                        }
                    }
                } else {
                    // BOs without vCenter Server UUID are those backed up via direct ESX host backup only
                    final List<EsxHost> hosts = this.esxHostService.getByUuid(null, metadata.getHostUuid());
                    EsxHost host = null;
                    if (hosts.size() > 0) {
                        host = hosts.get(0);
                        luVid = InventoryTypeService.toVid(host);
                    }

                    if (host != null) {
                        // The standalone host's single datacenter comes from its discovery item
                        // and is wrapped in a one-element list, so setupMappings works the same
                        // way as in the vCenter case.
                        final Datacenter datacenter = this.datacenterService.getByDiscoveryItem(host.getDiscoveryItem());

                        this.setupMappings(metadata, result, host, CollectionUtils.arl(datacenter));
                    }
                }
                result.setLuVid(luVid)
                      .setFolderVid(folderVid);
            });

            return result;
        } catch (final Throwable t) {
            // Every failure, including runtime errors thrown inside the read callback, reaches
            // callers as a SavepointProcessingIntegrationException.
            throw new SavepointProcessingIntegrationException(t);
        }
    }

    /**
     * Fills the target's configuration datastore vid and its disk and NIC maps, keyed by the
     * metadata's disk and NIC keys. Entries whose inventory object cannot be found, or is not
     * usable from the host, are left out.
     */
    private void setupMappings(
            final VmMetadata source,
            final VmwareSavepointMetadata target,
            final EsxHost host,
            final List<Datacenter> datacenters)
        throws DatastoreServiceException, NetworkServiceException {
        String configurationDatastoreVid = null;
        final Map<String, String> diskMap = new LinkedHashMap<>();
        final Map<String, String> nicMap = new LinkedHashMap<>();

        // The managed-object ids of the datastores and networks attached to the chosen host, used
        // below to drop objects the host cannot reach.
        final Set<String> connectedDatastores = host.getDatastores()
                .stream()
                .map(Datastore::getMorId)
                .collect(Collectors.toSet());
        final Set<String> connectedNetworks = host.getNetworks()
                .stream()
                .map(Network::getMorId)
                .collect(Collectors.toSet());

        if (source.getConfigurationDatastore() != null) {
            // Lookup by MorId within the datacenters, then by datastore URL as a fallback. The
            // result is kept only if the host is connected to it. Otherwise the config datastore
            // vid stays null.
            Datastore datastore = this.datastoreService.getByUuidAndDatacenters(source.getConfigurationDatastore().getMorId(), datacenters);
            if (datastore == null) {
                datastore = this.datastoreService.getByUrlAndDatacenters(source.getConfigurationDatastore().getUrl(), datacenters);
            }

            if (datastore != null && connectedDatastores.contains(datastore.getMorId())) {
                configurationDatastoreVid = InventoryTypeService.toVid(datastore);
            }
        }

        final Map<String, VmMetadata.DatastoreInfo> diskDatastoreMap = source.getDiskDatastoreMap();
        if (diskDatastoreMap != null) {
            for (final String diskKey : diskDatastoreMap.keySet()) {
                // Disk datastores use the same MorId-then-URL lookup, but, unlike the
                // configuration datastore, skip the host connectivity check. A null entry in the
                // map passes null to both lookups.
                Datastore datastore = this.datastoreService.getByUuidAndDatacenters(diskDatastoreMap.get(diskKey) != null ? diskDatastoreMap.get(diskKey).getMorId() : null, datacenters);
                if (datastore == null) {
                    datastore = this.datastoreService.getByUrlAndDatacenters(diskDatastoreMap.get(diskKey) != null ? diskDatastoreMap.get(diskKey).getUrl() : null, datacenters);
                }

                // LinkedHashMap keeps the disk entries in the order the metadata map iterates its
                // keys.
                if (datastore != null) {
                    diskMap.put(diskKey, InventoryTypeService.toVid(datastore));
                }
            }
        }
        final Map<String, VmMetadata.NetworkInfo> nicNetworkMap = source.getNicNetworkMap();
        if (nicNetworkMap != null) {
            for (final String nicKey : nicNetworkMap.keySet()) {
                // Networks are looked up only by MorId, with no URL fallback. A network is mapped
                // only when the host has it attached.
                final Network network = this.networkService.getByUuidAndDatacenters(nicNetworkMap.get(nicKey) != null ? nicNetworkMap.get(nicKey).getMorId() : null, datacenters);
                if (network != null && connectedNetworks.contains(network.getMorId())) {
                    nicMap.put(nicKey, InventoryTypeService.toVid(network));
                }
            }
        }

        target.setConfigurationDatastoreVid(configurationDatastoreVid)
              .setDiskMap(diskMap)
              .setNicMap(nicMap);
    }

    /**
     * Returns the collection produced by the chosen removal path. A null or empty candidate list
     * returns an empty list without touching either path.
     */
    @Override
    public Collection<String> removeSavepoints(
            final Identifiable targetObject,
            final List<Savepoint> candidates,
            final BackupObject.REMOVE_ACTION removeAction) throws SavepointProcessingIntegrationException {
        try {
            if (candidates == null || candidates.size() == 0) {
                return Collections.emptyList();
            }

            // A backup object routes to the inherited repository removal. A live VirtualMachine
            // routes to snapshot removal with a null third argument. Any other target raises
            // FeatureNotSupportedException, which is wrapped by the catch below like every other
            // failure.
            if (targetObject instanceof BackupObject) {
                return this.removeBackupObjectSavepoints((BackupObject) targetObject, candidates, removeAction);
            } else if (targetObject instanceof VirtualMachine) {

                return this.snapshotService.remove((VirtualMachine) targetObject, candidates, null);
            } else {
                throw new FeatureNotSupportedException("unknown target for savepoint removal");
            }
        } catch (final Throwable t) {
            throw new SavepointProcessingIntegrationException(t);
        }
    }

    /**
     * Parses the metadata JSON and exposes only job name, job UUID, template flag and migrating
     * repository UUID. The source type does not affect the result.
     */
    @Override
    public GetMetadataInfoResponse getMetadataInfo(final String metadataString, final BackupObject.SOURCE_TYPE sourceType) {
        final VmMetadata md = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, VmMetadata.class);
        return new GetMetadataInfoResponse(
                md.getJobName(),
                md.getJobUuid(),
                md.isVmTemplate(),
                md.getMigratedByFederatedRepositoryUuid());
    }

    /**
     * Returns the updated metadata as UTF-8 JSON bytes. The request's original metadata is
     * preferred when non-empty; otherwise the savepoint's current metadata is used, and a null
     * string starts from an empty VmMetadata.
     */
    @Override
    public byte[] editSavepointInfoMetadata(
            final EditSavepointMetadataRequest request,
            final BackupObject.SOURCE_TYPE sourceType) {
        String metadataString;
        if (!StringUtils.isEmpty(request.getOriginalSavepointMetadata())) {
            metadataString = request.getOriginalSavepointMetadata();
        } else {
            metadataString = request.getSavepoint().getMetadata();
        }

        final VmMetadata vmMetadata;
        if (metadataString == null) {
            vmMetadata = new VmMetadata();
        } else {
            vmMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, VmMetadata.class);
        }

        // Job, schedule, copy, retention, migration and encryption fields change only when the
        // request supplies a non-null value, so omitted fields keep their stored values.
        if (request.getJobUuid() != null) {
            vmMetadata.setJobUuid(request.getJobUuid());
        }

        if (request.getJobName() != null) {
            vmMetadata.setJobName(request.getJobName());
        }

        if (request.getJobScheduleName() != null) {
             vmMetadata.setJobScheduleName(request.getJobScheduleName());
        }

        if (request.getCopied() != null) {
            vmMetadata.setCopied(request.getCopied());
        }

        if (request.getUseJobRetention() != null) {
            vmMetadata.setUseJobRetention(request.getUseJobRetention());
        }

        if (request.getMigratedByFederatedRepositoryUuid() != null) {
            vmMetadata.setMigratedByFederatedRepositoryUuid(request.getMigratedByFederatedRepositoryUuid());
        }

        if (request.getBackupEncryptionInfo() != null) {
            vmMetadata.setBackupEncryptionInfo(request.getBackupEncryptionInfo());
        }

        // Unlike the fields above, expiry and protected policy are always overwritten. A request
        // without them clears any stored expiry and policy.
        vmMetadata.setExpired(request.getExpired());
        vmMetadata.setProtectedPolicy(DtoHelperService.convertTo(
                          PluginConstants.SAVEPOINT_PROTECTED_POLICY.class,
                          request.getProtectedPolicy()));

        final String metadata2 = SerializationUtils.getSharedGsonInstance().toJson(vmMetadata);
        return metadata2.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Extends an existing expiry. The new stored expiry is the old one plus the request's
     * extension, and it stays unchanged when either value is null, so a savepoint with no expiry
     * does not gain one.
     */
    @Override
    public byte[] editSavepointExpiredDateMetadata(
            final EditSavepointMetadataRequest request,
            final CommonConstants.JobType jobType) {
        String metadataString;
        if (!StringUtils.isEmpty(request.getOriginalSavepointMetadata())) {
            metadataString = request.getOriginalSavepointMetadata();
        } else {
            metadataString = request.getSavepoint().getMetadata();
        }

        final VmMetadata vmMetadata;
        if (metadataString == null) {
            vmMetadata = new VmMetadata();
        } else {
            vmMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, VmMetadata.class);
        }

        if (vmMetadata.getExpired() != null && request.getExtendedExpiredDate() != null) {
            vmMetadata.setExpired(vmMetadata.getExpired().plus(request.getExtendedExpiredDate()));
        }

        final String metadata = SerializationUtils.getSharedGsonInstance().toJson(vmMetadata);
        return metadata.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Changes only the backup encryption info, when the request supplies it. Otherwise the chosen
     * metadata is returned re-serialized without changes.
     */
    @Override
    public byte[] editSavepointBackupEncryptionMetadata(
            final EditSavepointMetadataRequest request,
            final CommonConstants.JobType jobType) {
        String metadataString;

        if (!StringUtils.isEmpty(request.getOriginalSavepointMetadata())) {
            metadataString = request.getOriginalSavepointMetadata();
        } else {
            metadataString = request.getSavepoint().getMetadata();
        }

        final VmMetadata vmMetadata;
        if (metadataString == null) {
            vmMetadata = new VmMetadata();
        } else {
            vmMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, VmMetadata.class);
        }

        if (request.getBackupEncryptionInfo() != null) {
            vmMetadata.setBackupEncryptionInfo(request.getBackupEncryptionInfo());
        }

        final String metadata = SerializationUtils.getSharedGsonInstance().toJson(vmMetadata);
        return metadata.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * VMware savepoints report no child backup objects. Callers get null rather than an empty
     * list.
     */
    @Override
    public List<String> getChildBackupObjectUuidsFromPluginSavepoint(final AbstractPluginSavepoint savepoint) {
        // NOP
        return null;
    }

    /**
     * Every item vid maps to the same savepoint column name.
     */
    @Override
    public String getSavepointColumnName(String itemVid) {
        return "vmwareVmSavepointId";
    }

    /**
     * VMware savepoints carry no statistics JSON, so callers always receive null.
     */
    @Override
    public String getStatisticsFromJson(final AbstractPluginSavepoint savepoint) {
        return null;
    }
}
