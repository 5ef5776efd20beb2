package com.company.product.hypervisors.azure.inventory.facade;

import org.junit.jupiter.api.Test;

import static com.company.product.bootstrap.RunningProgram.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Azure inventory through the running program's router. No facade of this program discovers an Azure
 * storage account: none is listed, and one that isn't there has no container.
 */
class AzureInventoryFacadeTest {

    @Test
    void noAccountIsListedAndOneThatIsNotThereHasNoContainer() throws Exception {
        String accounts = call("AzureInventoryManagement", "getAzureAccounts", "[null]");
        assertTrue(accounts.contains("\"result\":[]"), accounts);
        String containers = call("AzureInventoryManagement", "getAzureBlobContainers", "[999]");
        assertTrue(containers.contains("\"result\":[]"), containers);
    }

    @Test
    void theTopLevelOfTheBlobEnvironmentViewListsTheAccounts() throws Exception {
        String top = call("InventoryManagement", "collect", "[{\"viewType\":\"AZURE_BLOB_ENVIRONMENT\"}]");
        assertTrue(top.contains("\"type\":\"rpc\"") && top.contains("\"result\":{\"data\":[]"), top);
    }
}
