/*
 * Holds the values for creating an Azure discovery item. The Lombok chained setters return the
 * request itself, so all fields can be set in one expression.
 */
package com.company.product.hypervisors.azure.discovery.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The storage account to add: its name, the storage account, and the tenant and the application
 * (client id and secret) to sign in with.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateAzureDiscoveryItemRequest {
    private String name;
    private String storageAccount;
    private String tenantId;
    private String clientId;
    private String clientSecret;
}
