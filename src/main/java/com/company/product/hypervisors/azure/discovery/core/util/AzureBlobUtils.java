package com.company.product.hypervisors.azure.discovery.core.util;

import com.azure.core.http.policy.HttpLogDetailLevel;
import com.azure.core.management.AzureEnvironment;
import com.azure.core.management.profile.AzureProfile;
import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.resourcemanager.AzureResourceManager;
import com.azure.resourcemanager.resources.models.SubscriptionState;
import com.azure.resourcemanager.storage.models.StorageAccount;
import com.azure.resourcemanager.storage.models.StorageAccountKey;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.models.BlobContainerItem;
import com.azure.storage.blob.models.BlobStorageException;
import com.azure.storage.blob.models.StorageAccountInfo;
import com.azure.storage.common.StorageSharedKeyCredential;
import com.company.product.utils.net.HttpUtils;
import com.company.product.utils.net.HttpUtilsException;
import com.microsoft.aad.msal4j.MsalServiceException;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Utilities class for Azure Blob Storage.
 *
 */
public class AzureBlobUtils {
    private static final String ENDPOINT = "https://%s.blob.core.windows.net";
    /**
     * The 'GMT' part is matched as literal text, not parsed as a zone, so getBlobTime sets UTC on
     * the formatter itself.
     */
    private static final String RFC1123_DATE_TIME_FORMAT = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";

    /**
     * Creates the azure blob client.
     *
     * @param storageAccount the storage account name
     * @param tenantId       the tenant id
     * @param clientId       the client id
     * @param clientSecret   the client secret
     *
     * @return the azure blob service client
     */
    public static BlobServiceClient createAzureBlobClient(String storageAccount, String tenantId, String clientId, String clientSecret) {
        // Service principal credential, so the blob client is authorized through the tenant and
        // not through account keys.
        ClientSecretCredential credential = new ClientSecretCredentialBuilder().tenantId(tenantId).clientId(clientId)
                                                                               .clientSecret(clientSecret).build();
        String endpoint = getEndpoint(storageAccount);
        return new BlobServiceClientBuilder().endpoint(endpoint).credential(credential).buildClient();
    }

    /**
     * Gets the endpoint.
     *
     * @param storageAccount the storage account name
     *
     * @return the endpoint
     */
    public static String getEndpoint(String storageAccount) {
        return String.format(Locale.ROOT, ENDPOINT, storageAccount);
    }

    /**
     * Creates the azure resource manager.
     *
     * @param tenantId     the tenant id
     * @param clientId     the client id
     * @param clientSecret the client secret
     *
     * @return the azure resource manager
     */
    public static AzureResourceManager createAzureResourceManager(String tenantId, String clientId, String clientSecret) {
        AzureProfile profile = new AzureProfile(AzureEnvironment.AZURE);
        ClientSecretCredential credential = new ClientSecretCredentialBuilder().tenantId(tenantId).clientId(clientId)
                                                                               .clientSecret(clientSecret).build();
        // Binds to the credential's default subscription. The subscription check and the storage
        // account lookup both run against that subscription only.
        return AzureResourceManager.configure().withLogLevel(HttpLogDetailLevel.BASIC).authenticate(credential, profile).withDefaultSubscription();
    }

    /**
     * Subscription enabled.
     *
     * @param azureResourceManager the azure resource manager
     *
     * @return true for enabled subscription
     */
    public static boolean isSubscriptionEnabled(AzureResourceManager azureResourceManager) {
        // Any state other than ENABLED counts as not enabled.
        return SubscriptionState.ENABLED.equals(azureResourceManager.getCurrentSubscription().state());
    }

    /**
     * Returns storage account information.
     *
     * @param storageAccount the Azure storage account
     *
     * @return the storage account info
     */
    public static StorageAccountInfo getStorageAccountInfo(StorageAccount storageAccount) {
        // Returns null both for a missing account and for one without keys, because the shared key
        // credential below needs a key.
        if (storageAccount == null || storageAccount.getKeys().isEmpty()) {
            return null;
        }
        String storageAccountName = storageAccount.name();
        // Only the first key is used and any further keys are ignored.
        String accountKey = storageAccount.getKeys().get(0).value();
        String endpoint = String.format(Locale.ROOT, ENDPOINT, storageAccountName);
        StorageSharedKeyCredential storageSharedKeyCredential = new StorageSharedKeyCredential(storageAccountName, accountKey);

        BlobServiceClient storageClient = new BlobServiceClientBuilder().endpoint(endpoint).credential(storageSharedKeyCredential).buildClient();
        // Makes a network call on every invocation, and the client is not kept.
        return storageClient.getAccountInfo();
    }


    /**
     * Returns {@link StorageAccount} account by storage account name.
     *
     * @param azureResourceManager the Azure resource manager
     * @param storageAccountName   the storage account name
     *
     * @return the storage account
     */
    public static StorageAccount getStorageAccount(AzureResourceManager azureResourceManager, String storageAccountName) {
        // Lists every storage account in the subscription and matches the name exactly and
        // case-sensitively; the first match wins.
        StorageAccount storageAccount = azureResourceManager.storageAccounts().list().stream()
                                                            .filter(account -> account.name().equals(storageAccountName)).findFirst().orElse(null);
        // An account with no keys is treated as absent, so callers get the same null in both
        // cases.
        if (storageAccount == null || storageAccount.getKeys().isEmpty()) {
            return null;
        }
        return storageAccount;
    }

    /**
     * Returns list of {@link com.azure.storage.blob.models.BlobContainerItem} items.
     *
     * @param blobServiceClient azure blob storage client object
     *
     * @return the list azure blob containers
     */
    public static List<BlobContainerItem> getListAzureBlobContainers(BlobServiceClient blobServiceClient) {
        List<BlobContainerItem> blobContainerItems = new ArrayList<>();
        // Drains the paged listing into memory, fetching every page before returning.
        blobServiceClient.listBlobContainers().forEach(blobContainerItems::add);
        return blobContainerItems;
    }

    /**
     * Creates endpoint address from container url.
     *
     * @param blobContainerUrl the container url
     *
     * @return the endpoint address
     */
    public static String createEndpointAddress(String blobContainerUrl) {
        String endpoint = blobContainerUrl.substring(blobContainerUrl.indexOf(":"));
        return "azure" + endpoint;
    }

    /**
     * Check exception is one of indicating user authorization problem.
     *
     * @param t the exception to check
     *
     * @return true for not authorized exception
     */
    public static boolean isNotAuthorizedException(Throwable t) {
        // Checks short-circuit from left to right. Any IllegalArgumentException also counts as an
        // authorization problem.
        return isInvalidTenantId(t) || isInvalidClientId(t) || isInvalidClientSecret(t) || isAccountDisabled(t) || isResourceNotFound(t) ||
                t instanceof IllegalArgumentException;
    }

    /**
     * Check exception is one of indicating resource not exists.
     *
     * @param t the exception to check
     *
     * @return true if exception indicate that resource not exists, false otherwise
     */
    public static boolean isNonExistent(Throwable t) {
        // An unresolvable host is treated as a non-existent resource, alongside a 404 from the
        // identity service.
        return t instanceof UnknownHostException || isResourceNotFound(t);
    }

    /**
     * Check exception is one of indicating invalid tenant id.
     *
     * @param t the exception to check
     *
     * @return true if exception indicate invalid tenant, false otherwise
     */
    public static boolean isInvalidTenantId(Throwable t) {
        if (!(t instanceof MsalServiceException)) {
            return false;
        }
        String statusCode = String.valueOf(((MsalServiceException) t).statusCode());
        String description = t.getMessage();
        // Any 400 status matches, whether or not the message carries the code. isInvalidClientId
        // uses the same 400 rule, so one 400 satisfies both checks.
        return statusCode.equals("400") || description.contains("AADSTS90002");
    }

    /**
     * Check exception is one of indicating invalid client id.
     *
     * @param t the exception to check
     *
     * @return true if exception indicate invalid client id, false otherwise
     */
    public static boolean isInvalidClientId(Throwable t) {
        if (!(t instanceof MsalServiceException)) {
            return false;
        }
        String statusCode = String.valueOf(((MsalServiceException) t).statusCode());
        String description = t.getMessage();
        return statusCode.equals("400") || description.contains("AADSTS700016");
    }

    /**
     * Check exception is one of indicating invalid client secret.
     *
     * @param t the exception to check
     *
     * @return true if exception indicate invalid client secret, false otherwise
     */
    public static boolean isInvalidClientSecret(Throwable t) {
        if (!(t instanceof MsalServiceException)) {
            return false;
        }
        String description = t.getMessage();
        // Matched on the message text only; the status code is not consulted.
        return description.contains("AADSTS7000215");
    }

    /**
     * Check exception is one of indicating expired client secret.
     *
     * @param t the exception to check
     *
     * @return true if exception indicate expired client secret, false otherwise
     */
    public static boolean isExpiredClientSecret(Throwable t) {
        if (!(t instanceof MsalServiceException)) {
            return false;
        }
        String description = t.getMessage();
        return description.contains("AADSTS7000222");
    }

    /**
     * Check exception is one of indicating non-existent resource.
     *
     * @param t the exception to check
     *
     * @return true if exception indicate non-existent resource, false otherwise
     */
    public static boolean isResourceNotFound(Throwable t) {
        if (!(t instanceof MsalServiceException)) {
            return false;
        }
        String statusCode = String.valueOf(((MsalServiceException) t).statusCode());
        // Only an identity service 404 matches. Storage exceptions always return false here.
        return statusCode.equals("404");
    }

    /**
     * Check exception is one of indicating disabled account.
     *
     * @param t the exception to check
     *
     * @return true if exception indicate disabled account, false otherwise
     */
    public static boolean isAccountDisabled(Throwable t) {
        // The empty default makes a null status or error code compare as no match.
        String statusCode = "";
        if (t instanceof MsalServiceException) {
            if (((MsalServiceException) t).statusCode() != null) {
                statusCode = ((MsalServiceException) t).statusCode().toString();
            }
        } else if (t instanceof BlobStorageException) {
            if (((BlobStorageException) t).getErrorCode() != null) {
                statusCode = ((BlobStorageException) t).getErrorCode().toString();
            }
        } else {
            return false;
        }
        // An identity status of "403" or a storage error code of "AccountIsDisabled" both count,
        // and each is tested against both strings.
        return statusCode.equals("403") || statusCode.equals("AccountIsDisabled");
    }

    /**
     * Check exception is one of indicating storage missing required roles.
     *
     * @param t the exception to check
     *
     * @return true if exception indicate storage missing required roles, false otherwise
     */
    public static boolean isAccountMissingRequiredRole(Throwable t) {
        String statusCode = "";
        if (t instanceof BlobStorageException) {
            if (((BlobStorageException) t).getErrorCode() != null) {
                statusCode = ((BlobStorageException) t).getErrorCode().toString();
            }
            // Only this storage error code counts; other storage error codes return false.
            return statusCode.equals("AuthorizationPermissionMismatch");
        }
        return false;
    }

    /**
     * Returns current Blob time.
     *
     * @param storageAccount the Azure storage account
     *
     * @return the time of Azure Blob
     *
     * @throws HttpUtilsException if problem occurred while getting server time
     */
    public static DateTime getBlobTime(String storageAccount) throws HttpUtilsException {
        String serverTimeString = HttpUtils.getServerTime(getEndpoint(storageAccount));
        // Locale.US keeps English day and month names parseable whatever the JVM default locale
        // is.
        DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern(RFC1123_DATE_TIME_FORMAT).withZoneUTC().withLocale(Locale.US);
        DateTime serverTime = DateTime.parse(serverTimeString, dateTimeFormatter);
        // Returned in the JVM default zone; the instant itself is unchanged.
        return serverTime.toDateTime(DateTimeZone.getDefault());
    }
}
