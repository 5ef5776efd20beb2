/*
 * Mutable record of one backed-up VMware VM, filled through chained Lombok setters and printed in
 * full by toString. Placement is held as managed object ids plus nested DatastoreInfo and
 * NetworkInfo values. Job, retention and encryption fields describe the backup behind the
 * savepoint.
 */
package com.company.product.api.plugin.plugins.vmware.job.backup;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * What the program stores with a savepoint of a VMware VM: where the VM lived (vCenter, host,
 * cluster, resource pool, folder, datastores and networks) and the job, retention and encryption
 * of the backup.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString
public class VmMetadata {

    private String vcenterInstanceUuid;
    private String clusterMorId;
    private String resourcePoolMorId;
    private String hostUuid;
    private String hostMorId;
    private String vmFolderMorId;
    private DatastoreInfo configurationDatastore;
    /**
     * diskDatastoreMap and nicNetworkMap map a disk or adapter key to its nested info, and stay
     * null until set.
     */
    private Map<String, DatastoreInfo> diskDatastoreMap;
    private Map<String, NetworkInfo> nicNetworkMap;
    /**
     * A primitive, so false until set.
     */
    private boolean vmTemplate;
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
     * Datastore of a VM file, by its managed object id and its URL.
     */
    @Getter
    @ToString
    public static class DatastoreInfo {

        /**
         * Final with getters only. Unlike the vCloud DatastoreInfo, the second value is a URL
         * rather than a name.
         */
        private final String morId;
        private final String url;

        public DatastoreInfo(String morId, String url) {
            this.morId = morId;
            this.url = url;
        }
    }

    /**
     * Network of a VM adapter, by its managed object id.
     */
    @Getter
    @ToString
    public static class NetworkInfo {

        /**
         * Final and set only in the constructor. Networks are held by managed object id here,
         * where the vCloud record uses a name.
         */
        private final String morId;

        public NetworkInfo(String morId) {
            this.morId = morId;
        }
    }
}
