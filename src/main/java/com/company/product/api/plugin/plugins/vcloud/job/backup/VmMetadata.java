/*
 * Mutable record of one backed-up vCloud VM, filled through chained Lombok setters and printed in
 * full by the generated toString. Placement fields locate the VM in vCenter and vCloud. The two
 * maps tie each disk and adapter to a nested DatastoreInfo or NetworkInfo, and metadatas lists the
 * vCloud metadata entries. Job, retention and encryption fields describe the backup that produced
 * the savepoint.
 */
package com.company.product.api.plugin.plugins.vcloud.job.backup;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * What the program stores with a savepoint of a vCloud VM: where the VM lived (vCenter, host,
 * vApp, datastores and networks), its vCloud settings as vCloud Director returned them, and the
 * job, retention and encryption of the backup.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString
public class VmMetadata {

    private String vcenterInstanceUuid;
    private String hostUuid;
    private String hostMorId;
    private String vappUuid;
    private String vmUuid;
    private String vAppScopedLocalId;
    private String description;
    private DatastoreInfo configurationDatastore;
    /**
     * Maps a disk key to the datastore that holds the disk. It may be null until set.
     */
    private Map<String, DatastoreInfo> diskDatastoreMap;
    /**
     * Maps an adapter key to its network. Unlike the VMware record, the network is held by name,
     * not by managed object id.
     */
    private Map<String, NetworkInfo> nicNetworkMap;
    private List<Metadata> metadatas;
    /**
     * networkInfos and guestCustomizationInfos are kept as plain strings and are not parsed by
     * this class.
     */
    private String networkInfos;
    private String guestCustomizationInfos;
    private String jobUuid;
    private String jobName;
    private String jobScheduleName;
    private DateTime expired;
    private PluginConstants.SAVEPOINT_PROTECTED_POLICY protectedPolicy;
    /**
     * A Boolean, so null means not set, which is distinct from false.
     */
    private Boolean useJobRetention;
    private DateTime copied;
    private String migratedByFederatedRepositoryUuid;
    private BackupEncryptionInfo backupEncryptionInfo;

    /**
     * Datastore of a VM file, by its managed object id and its name.
     */
    @Getter
    @ToString
    public static class DatastoreInfo {

        /**
         * Final fields with getters only, so a DatastoreInfo cannot change after construction.
         */
        private final String morId;
        private final String name;

        public DatastoreInfo(String morId, String name) {
            this.morId = morId;
            this.name = name;
        }
    }

    /**
     * Network of a VM adapter, by its name.
     */
    @Getter
    @ToString
    public static class NetworkInfo {

        /**
         * Final with no setter, so the network name is fixed at construction.
         */
        private final String networkName;

        public NetworkInfo(String networkName) {
            this.networkName = networkName;
        }
    }

    /**
     * A metadata entry of the vCloud object: its key, value, type and domain.
     */
    @Getter
    @Setter
    @ToString
    public static class Metadata {

        /**
         * Unlike the two classes above, Metadata has setters and only the default constructor, so
         * each field is filled one at a time.
         */
        private String key;
        private String type;
        private String value;
        private String domainVisibility;
        private String domainValue;
    }
}
