package com.company.product.hypervisors.backblaze.discovery.facade;

import org.junit.jupiter.api.Test;

import static com.company.product.bootstrap.RunningProgram.assertRefused;
import static com.company.product.bootstrap.RunningProgram.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Backblaze discovery and inventory through the running program's router. An account is checked and
 * discovered at the Backblaze address that the code names, which no setting points at this machine, so no
 * test adds one: an item of another type is refused, and an account that isn't there has no bucket.
 */
class BackblazeFacadeTest {

    @Test
    void anItemOfAnotherTypeIsRefusedAndAnAccountThatIsNotThereHasNoBucket() throws Exception {
        assertRefused(call("BackblazeDiscovery", "update", "[{\"vid\":\"NETAPP_DISCOVERY_ITEM-1\",\"name\":\"backblaze-a\"}]"), "Error invalid type");
        String buckets = call("BackblazeInventoryManagement", "getBucketsByAccount", "[999]");
        assertTrue(buckets.contains("\"result\":[]"), buckets);
    }

    @Test
    void theAccountsAreListedAtTheTopLevel() throws Exception {
        String accounts = call("InventoryManagement", "list", "[{\"includeTypes\":[\"BACKBLAZE_DISCOVERY_ITEM\"]}]");
        assertTrue(accounts.contains("\"type\":\"rpc\"") && accounts.contains("\"result\":{\"data\":[]"), accounts);
    }
}
