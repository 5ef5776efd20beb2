/*
 * Sends InventoryManagement calls through the router of the running program with the static call
 * helper and checks the answers. Requests that lack a required field are refused with a message
 * fragment that assertRefused checks, an unknown item is reported as not found, and discovery
 * items created through VcloudDiscovery come back from the filtered, paged listing.
 */
package com.company.product.services.inventory.facade;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static com.company.product.bootstrap.RunningProgram.assertRefused;
import static com.company.product.bootstrap.RunningProgram.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The InventoryManagement jobs through the running program's router: the facade's checks of the
 * requests, its answers for unknown items and its list of the discovery items.
 */
class InventoryFacadeTest {

    @Test
    void collectNeedsAViewType() throws Exception {
        // An empty request object lacks the view type, so the refusal ends with is empty.
        assertRefused(call("InventoryManagement", "collect", "[{}]"), " is empty.");
    }

    @Test
    void anUnknownNodeIsNotFound() throws Exception {
        // The second argument lists the node ids, and x matches no item.
        assertRefused(call("InventoryManagement", "getNodes", "[false,[\"x\"]]"), "Item x not found");
    }

    @Test
    void pathsNeedAViewType() throws Exception {
        assertRefused(call("InventoryManagement", "getPaths", "[{}]"), " is empty.");
    }

    @Test
    void listNeedsWhatToList() throws Exception {
        assertRefused(call("InventoryManagement", "list", "[{}]"), " is empty.");
    }

    @Test
    void noVirtualMachineIsListedForNoItem() throws Exception {
        // An empty vid list gives an empty result object, not a refusal.
        String machines = call("InventoryManagement", "listVirtualMachines", "[[]]");
        assertTrue(machines.contains("\"result\":{}"), machines);
    }

    @Test
    void anAddedDiscoveryItemIsListed() throws Exception {
        // a vCloud director on a closed loopback port: the item is stored, inaccessible
        call("VcloudDiscovery", "create", "[{\"name\":\"inventory-vcloud\",\"host\":\"127.0.0.1\",\"port\":1,\"username\":\"u\",\"password\":\"p\",\"virtualCenterDtos\":[]}]");
        // The search text is wrapped in % wildcards, and the new item must be the only match, with
        // type VCLOUD.
        String items = call("InventoryManagement", "getDiscoveryItems",
                "[{\"searchText\":\"%inventory-vcloud%\",\"filter\":{\"start\":0,\"count\":10,\"sortAsc\":true,\"sortBy\":\"name\"}}]");
        assertTrue(items.contains("\"name\":\"inventory-vcloud\",\"hvType\":\"VCLOUD\"") && items.contains("\"total\":1"), items);
    }

    @Test
    void aLaterPageOfDiscoveryItemsFollowsTheSortOrder() throws Exception {
        // The names are created out of order so that the page shows the sorting: by name
        // ascending, start 1 with count 1 gives the second, paging-b, while total still counts all
        // three.
        for (String name : new String[]{"paging-b", "paging-a", "paging-c"}) {
            call("VcloudDiscovery", "create", "[{\"name\":\"" + name + "\",\"host\":\"127.0.0.1\",\"port\":1,\"username\":\"u\",\"password\":\"p\",\"virtualCenterDtos\":[]}]");
        }
        String page = call("InventoryManagement", "getDiscoveryItems",
                "[{\"searchText\":\"%paging-%\",\"filter\":{\"start\":1,\"count\":1,\"sort\":\"name\",\"sortAsc\":true}}]");
        assertTrue(page.contains("\"name\":\"paging-b\"") && page.contains("\"total\":3"), page);
    }

    @Test
    void aSearchNeedsAText() throws Exception {
        // A request without search text is refused as too short, not as empty.
        assertRefused(call("InventoryManagement", "search", "[{}]"), " is too short.");
    }

    @Test
    void aVirtualMachineHasNoSourceAccount() throws Exception {
        // Source account detection is refused for the VM type, whatever the user name.
        assertRefused(call("InventoryManagement", "detectSourceAccount", "[\"VM\",\"u\"]"), "no source accounts for VM");
    }
}
