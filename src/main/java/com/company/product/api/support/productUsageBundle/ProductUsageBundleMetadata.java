/*
 * Root object of a usage bundle's metadata: it gathers the per-area sections (deployment, users,
 * inventories, jobs, storage, recovery, administration) with flat repository and node counts.
 * Lombok's @Data generates accessors, equals, hashCode and toString, and chained setters return
 * this so the whole metadata can be built in one expression.
 */
package com.company.product.api.support.productUsageBundle;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ProductUsageBundleMetadata {

    /**
     * Name of the bundle entry that holds this metadata as JSON.
     */
    public static final String TARGET_FILE = "metadata.txt";

    private String anonymizedUuid;

    /**
     * Null until set; otherwise SERVER or BROWSER.
     */
    private ProductUsageBundleConstants.TRANSFER_TYPE transferType;

    private int version;

    private GeneralInfo generalInfo;

    private ProductDeploymentInfo productDeploymentInfo;

    private UserInfo userInfo;

    private DiscoveredInventoryData discoveredInventoryData;

    private TenantInventoryData tenantInventoryData;

    private JobInfo jobInfo;

    private NasInfo nasInfo;

    /**
     * Primitive counts read 0 when never set, while the section objects and lists stay null, so
     * code reading the metadata has to allow for null sections.
     */
    private int noOfAssignedNodes;

    private int noOfAssignedDirectConnectNodes;

    private int noOfAssignedRepositories;

    private int noOfRepositories;

    private int noOfBackupRepoIncrementalWithFull;

    private int noOfBackupRepoForeverIncremental;

    private int noOfStoragesEnabledDeduplication;

    private int noOfStoragesEnabledEncryption;

    private List<RepositoryInfo> repositoryInfo;

    private int noOfFederatedRepositories;

    private List<FederatedRepositoryInfo> federatedRepositoryInfo;

    private InventoryData inventoryData;

    private boolean uninstall;

    private StorageDeviceData storageDeviceData;

    private RecoverySessionInfo recoverySessionInfo;

    private AdministrationInfo administrationInfo;
}
