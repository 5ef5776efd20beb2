/*
 * Discovers the blob containers of one Azure storage account and works out how they differ from an
 * earlier stored set. discover signs in with the item's tenant, client id and secret, rejects a
 * disabled subscription, and records the account type and access tier on the discovery item. It
 * then lists the containers into a fresh context while reporting progress to the discovery
 * service. compare matches a new context against an initial one and returns three contexts holding
 * the containers to insert, delete and update. Container uuids come from createUuid, which joins
 * the storage account name and the container name.
 */
package com.company.product.hypervisors.azure.discovery.core.util;

import com.azure.resourcemanager.AzureResourceManager;
import com.azure.resourcemanager.storage.models.StorageAccount;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.models.AccountKind;
import com.azure.storage.blob.models.BlobContainerItem;
import com.azure.storage.blob.models.SkuName;
import com.azure.storage.blob.models.StorageAccountInfo;
import com.company.product.hypervisors.azure.constants.AzureConstants;
import com.company.product.hypervisors.azure.discovery.core.exception.AzureAccountTypeException;
import com.company.product.hypervisors.azure.discovery.core.exception.AzureSubscriptionNotEnabledException;
import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Helper class collects Azure Blob entities and synchronizes discovered entities.
 *
 */
public class DiscoveryUtils {
    /**
     * Placed between the storage account name and the entity name in createUuid.
     */
    private static final String UUID_SEPARATOR = "_";

    /**
     * Collects list of Azure Blob entities.
     *
     * @param di                         the azure discovery item
     * @param hypervisorDiscoveryService the hypervisor discovery service
     * @param timestamp                  the time of entity synchronization
     * @param alerter                    the alerter
     *
     * @return the azure discovery context
     *
     * @throws HypervisorDiscoveryServiceException     if problem occurred while working with hypervisor discovery service
     * @throws AzureSubscriptionNotEnabledException     thrown when Azure subscription is disabled
     * @throws AzureAccountTypeException             thrown when Azure account type is unsupported
     */
    public static AzureDiscoveryContext discover(AzureDiscoveryItem di, HypervisorDiscoveryService hypervisorDiscoveryService, DateTime timestamp, Alerter alerter)
            throws HypervisorDiscoveryServiceException, AzureSubscriptionNotEnabledException, AzureAccountTypeException {
        // Progress is reported on a 0 to 100 scale. collectAzureBlobEntities raises it to at most
        // 80, and this method then sets the full 100 once containers are collected.
        int progress = 0;
        int progressPerRegion = 100;
        String storageAccountName = di.getStorageAccount();
        String tenantId = di.getTenantId();
        String clientId = di.getClientId();
        String clientSecret = di.getClientSecret();

        alerter.l7info(Options.prefixedBy(new Identifiable[]{di}),"azure.services.discovery.starting1",di.getId());

        AzureDiscoveryContext azureDiscoveryContext = new AzureDiscoveryContext();
        // The list must exist before collectAzureBlobEntities runs, because that method adds
        // containers to it directly.
        azureDiscoveryContext.setAzureBlobContainers(new ArrayList<>());

        // The subscription check runs before any storage call, so a disabled subscription fails
        // early and the exception carries the subscription's display name.
        AzureResourceManager azureResourceManager = AzureBlobUtils.createAzureResourceManager(tenantId, clientId, clientSecret);
        boolean isSubscriptionEnabled = AzureBlobUtils.isSubscriptionEnabled(azureResourceManager);
        if (!isSubscriptionEnabled) {
            throw new AzureSubscriptionNotEnabledException(azureResourceManager.getCurrentSubscription().displayName());
        }
        // Null when no account with this name is listed under the default subscription, or when it
        // has no keys. Both helpers below then return null instead of failing.
        StorageAccount storageAccount = AzureBlobUtils.getStorageAccount(azureResourceManager, storageAccountName);
        // The account type is resolved before containers are listed, so an unsupported type aborts
        // discovery with AzureAccountTypeException and no containers are collected.
        di.setStorageAccountType(getStorageAccountType(storageAccount, alerter));
        di.setAccessTier(getAccessTier(storageAccount));

        // The container client signs in with the service principal credential, whereas
        // getStorageAccountType reads account info through the account's first shared key.
        BlobServiceClient blobServiceClient = AzureBlobUtils.createAzureBlobClient(storageAccountName, tenantId, clientId, clientSecret);
        collectAzureBlobEntities(di, azureDiscoveryContext, blobServiceClient, hypervisorDiscoveryService, timestamp, alerter);
        // Sets the final progress to 100, however far the per-container steps got.
        progress = progress + progressPerRegion;
        hypervisorDiscoveryService.setProgress(di, progress);

        return azureDiscoveryContext;
    }

    /**
     * Collect Entities.
     *
     * @param di                         the azure discovery item
     * @param azureDiscoveryContext      the azure discovery context
     * @param blobServiceClient          the azure blob storage client
     * @param hypervisorDiscoveryService the hypervisor discovery service
     * @param timestamp                  the time of entity synchronization
     * @param alerter                    the alerter
     *
     * @throws HypervisorDiscoveryServiceException if problem occurred while working with hypervisor discovery service
     */
    public static void collectAzureBlobEntities(AzureDiscoveryItem di, AzureDiscoveryContext azureDiscoveryContext, BlobServiceClient blobServiceClient, HypervisorDiscoveryService hypervisorDiscoveryService, DateTime timestamp, Alerter alerter) throws HypervisorDiscoveryServiceException {

        // Every container is loaded into memory first, so the per-container progress step can be
        // computed from the total count.
        List<BlobContainerItem> blobContainerItems = AzureBlobUtils.getListAzureBlobContainers(blobServiceClient);
        if (blobContainerItems.size() > 0) {
            int progress = 0;
            // Integer division spreads 80 points over the containers. For example, 3 containers
            // give 26 each and end at 78. With more than 80 containers the step is 0, and progress
            // stays at 0 until discover sets 100.
            int progressPerBlobContainer = 80 / blobContainerItems.size();
            for (BlobContainerItem containerItem : blobContainerItems) {
                alerter.l7info(Options.prefixedBy(new Identifiable[]{di}),"azure.services.discovery.starting3",AzureConstants.TYPE.AZURE_BLOB_CONTAINER, containerItem.getName());
                // The URL is the account URL plus the container name, and the uuid joins the
                // storage account name and the container name. Added and updated both take the
                // pass timestamp. A null immutable-storage-with-versioning flag counts as no
                // object lock support.
                AzureBlobContainer azureBlobContainer = new AzureBlobContainer().setName(containerItem.getName()).setDiscoveryItem(di)
                                                                                .setUrl(blobServiceClient.getAccountUrl() + "/" + containerItem.getName())
                                                                                .setType(AzureBlobContainer.TYPE.AZURE_BLOB_CONTAINER).setAdded(timestamp).setUpdated(timestamp)
                                                                                .setUuid(createUuid(di, containerItem.getName())).setSupportObjectLock(
                                containerItem.getProperties().isImmutableStorageWithVersioningEnabled() == null ? false :
                                        containerItem.getProperties().isImmutableStorageWithVersioningEnabled());
                // Every freshly discovered container starts in the NORMAL condition.
                azureBlobContainer.setCondition(Hierarchical.CONDITION.NORMAL);
                azureDiscoveryContext.getAzureBlobContainers().add(azureBlobContainer);
                progress = progress + progressPerBlobContainer;
                hypervisorDiscoveryService.setProgress(di, progress);
            }
        }
    }

    /**
     * Maps the account kind reported by the blob service to the discovery item's type. Returns
     * null when the account, its info, its kind or its SKU is unavailable, which leaves the item's
     * type unset.
     */
    private static AzureDiscoveryItem.STORAGE_ACCOUNT_TYPE getStorageAccountType(StorageAccount storageAccount, Alerter alerter) throws AzureAccountTypeException {
        StorageAccountInfo storageAccountInfo = AzureBlobUtils.getStorageAccountInfo(storageAccount);
        if (storageAccountInfo == null || storageAccountInfo.getAccountKind() == null || storageAccountInfo.getSkuName() == null) {
            return null;
        }
        SkuName skuName = storageAccountInfo.getSkuName();
        AccountKind accountKind = storageAccountInfo.getAccountKind();
        // Premium LRS is accepted only for BlockBlobStorage accounts. Any other kind with that SKU
        // is rejected before the kind is mapped.
        if (skuName.equals(SkuName.PREMIUM_LRS) && !accountKind.equals(AccountKind.BLOCK_BLOB_STORAGE)) {
            throw new AzureAccountTypeException();
        }
        AzureDiscoveryItem.STORAGE_ACCOUNT_TYPE storageAccountType;
        switch (accountKind) {
            case STORAGE:
                storageAccountType = AzureDiscoveryItem.STORAGE_ACCOUNT_TYPE.STORAGE;
                break;
            case BLOB_STORAGE:
                storageAccountType = AzureDiscoveryItem.STORAGE_ACCOUNT_TYPE.BLOB_STORAGE;
                break;
            case STORAGE_V2:
                storageAccountType = AzureDiscoveryItem.STORAGE_ACCOUNT_TYPE.STORAGE_V2;
                break;
            case BLOCK_BLOB_STORAGE:
                storageAccountType = AzureDiscoveryItem.STORAGE_ACCOUNT_TYPE.BLOCK_BLOB_STORAGE;
                break;
            // Any kind outside the four mapped ones is reported through the alerter and then
            // rejected.
            default:
                alerter.error(Lang.get("azure.services.discovery.item.storage.account.type.not.supported",(Object) accountKind));
                throw new AzureAccountTypeException();
        }
        return storageAccountType;
    }

    /**
     * Maps the account's access tier to the item's tier. Returns null for a missing account or
     * tier, and for any tier other than HOT, COOL, PREMIUM or COLD.
     */
    private static AzureDiscoveryItem.ACCESS_TIER getAccessTier(StorageAccount storageAccount) {
        if (storageAccount == null || storageAccount.accessTier() == null) {
            return null;
        }
        AzureDiscoveryItem.ACCESS_TIER accessTier = null;
        switch (storageAccount.accessTier()) {
            case HOT:
                accessTier = AzureDiscoveryItem.ACCESS_TIER.HOT;
                break;
            case COOL:
                accessTier = AzureDiscoveryItem.ACCESS_TIER.COOL;
                break;
            case PREMIUM:
                accessTier = AzureDiscoveryItem.ACCESS_TIER.PREMIUM;
                break;
            case COLD:
                accessTier = AzureDiscoveryItem.ACCESS_TIER.COLD;
            default:
                break;
        }
        return accessTier;
    }

    /**
     * Checks if container contains item.
     *
     * @param container   the container
     * @param itemToCheck the item to check
     *
     * @return true if contains, false otherwise
     */
    public static boolean contains(List<? extends Identifiable> container, Identifiable itemToCheck) {
        // Matches by name only, not by uuid, in a linear scan. An empty list returns false.
        for (Identifiable item : container) {
            if (item.getName().equals(itemToCheck.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works like getItem, but treats a missing uuid as an error and throws
     * FeatureNotSupportedException instead of returning null.
     */
    private static <T extends IdentifiableUuid> T getExistingItem(List<T> container, String uuid) {
        T item = getItem(container, uuid);
        if (item == null) {
            throw new FeatureNotSupportedException("cannot get item with name: " + uuid);
        }
        return item;
    }

    /**
     * Linear search by exact uuid. Returns the first match, or null if none matches.
     */
    private static <T extends IdentifiableUuid> T getItem(List<T> container, String uuid) {
        for (T item : container) {
            if (item.getUuid().equals(uuid)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Fills the three lists the caller passes in. Name equality decides inserts and deletes, and
     * each remaining old container is then updated from its new counterpart.
     */
    private static void compareAzureBlobContainer(AzureDiscoveryContext newContext, AzureDiscoveryContext oldContext,
                                                  List<AzureBlobContainer> insertAzureBlobContainers, List<AzureBlobContainer> deleteAzureBlobContainers, List<AzureBlobContainer> updateAzureBlobContainers,
                                                  Alerter alerter) {
        List<AzureBlobContainer> newAzureBlobContainers = newContext.getAzureBlobContainers();
        List<AzureBlobContainer> oldAzureBlobContainers = oldContext.getAzureBlobContainers();

        // check items which should be added
        for (AzureBlobContainer newAzureBlobContainer : newAzureBlobContainers) {
            // A new container whose name is absent from the old list is inserted.
            if (!contains(oldAzureBlobContainers, newAzureBlobContainer)) {
                insertAzureBlobContainers.add(newAzureBlobContainer);
            }
        }

        // check items which should be deleted
        for (AzureBlobContainer oldAzureBlobContainer : oldAzureBlobContainers) {
            // An old container whose name is absent from the new list is deleted.
            if (!contains(newAzureBlobContainers, oldAzureBlobContainer)) {
                deleteAzureBlobContainers.add(oldAzureBlobContainer);
            }
        }

        // check items which should be updated
        for (AzureBlobContainer oldAzureBlobContainer : oldAzureBlobContainers) {
            // Old containers whose names appear in both lists reach this branch. The new
            // counterpart is then looked up by uuid, so a same-named container with a different
            // uuid makes getExistingItem throw.
            if (!contains(insertAzureBlobContainers, oldAzureBlobContainer) && !contains(deleteAzureBlobContainers, oldAzureBlobContainer)) {
                AzureBlobContainer newAzureBlobContainer = getExistingItem(newAzureBlobContainers, oldAzureBlobContainer.getUuid());

                // Updates the old object in place with the new timestamp, metadata and object-lock
                // flag. The update list therefore holds the initial context's instances, and the
                // initial context itself changes.
                oldAzureBlobContainer.setUpdated(newAzureBlobContainer.getUpdated()).setMetadata(newAzureBlobContainer.getMetadata()).setSupportObjectLock(newAzureBlobContainer.getSupportObjectLock());
                updateAzureBlobContainers.add(oldAzureBlobContainer);
            }
        }
    }

    /**
     * Compares discovered Azure Blob entities with the initial entities.
     *
     * @param newContext     the discovered entities context
     * @param initialContext the initial entities context
     * @param alerter        the alerter
     *
     * @return the azure compared context
     */
    public static AzureComparedContext compare(AzureDiscoveryContext newContext, AzureDiscoveryContext initialContext, Alerter alerter) {

        // Each list becomes the container list of its own context, so the three results can be
        // handled separately through the same context type.
        List<AzureBlobContainer> insertAzureBlobContainers = new ArrayList<>();
        List<AzureBlobContainer> deleteAzureBlobContainers = new ArrayList<>();
        List<AzureBlobContainer> updateAzureBlobContainers = new ArrayList<>();
        compareAzureBlobContainer(newContext, initialContext, insertAzureBlobContainers, deleteAzureBlobContainers, updateAzureBlobContainers, alerter);

        AzureDiscoveryContext insertModel = new AzureDiscoveryContext();
        insertModel.setAzureBlobContainers(insertAzureBlobContainers);

        AzureDiscoveryContext deleteModel = new AzureDiscoveryContext();
        deleteModel.setAzureBlobContainers(deleteAzureBlobContainers);

        AzureDiscoveryContext updateModel = new AzureDiscoveryContext();
        updateModel.setAzureBlobContainers(updateAzureBlobContainers);

        return new AzureComparedContext().setInsertContext(insertModel).setDeleteContext(deleteModel).setUpdateContext(updateModel);
    }

    /**
     * Creates Azure Model uuid.
     *
     * @param di                  the Azure discovery item
     * @param azureBlobEntityName the Azure blob entity name
     *
     * @return the uuid
     */


    public static String createUuid(AzureDiscoveryItem di, String azureBlobEntityName) {
        // For example, storage account acct1 and container logs give acct1_logs. The same inputs
        // give the same uuid on every pass, which lets compare pair old and new containers by
        // uuid.
        StringBuilder uuid = new StringBuilder();
        uuid.append(di.getStorageAccount());
        uuid.append(UUID_SEPARATOR);
        uuid.append(azureBlobEntityName);
        return uuid.toString();
    }
}
