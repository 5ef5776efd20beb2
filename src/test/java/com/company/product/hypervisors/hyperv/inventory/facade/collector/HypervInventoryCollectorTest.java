/*
 * Creates one Hyper-V host item at a free, unserved local port, waits until its discovery marks it
 * INACCESSIBLE, and then asks InventoryManagement for its children in the tree. The id that create
 * returns links the two steps.
 */
package com.company.product.hypervisors.hyperv.inventory.facade.collector;

import java.net.ServerSocket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Hyper-V inventory tree through the running program's router.
 */
class HypervInventoryCollectorTest {

    @Test
    void aStandaloneHostItemWithoutAClusterListsItsChildren() throws Exception {
        int port;
        // Port 0 gives a free port, and closing the socket leaves it unserved.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String created = RunningProgram.call("HypervDiscovery", "create", "[{\"name\":\"hyperv-standalone\",\"host\":\"127.0.0.1\",\"port\":" + port
                + ",\"type\":\"HOST\",\"username\":\"u\",\"password\":\"p\",\"skipHttpsListenerConfig\":false}]");
        // The new item's id is read out of the create reply's numeric result.
        Matcher id = Pattern.compile("\"result\":(\\d+)").matcher(created);
        assertTrue(id.find(), created);
        // Listing before discovery finishes could race with it, so the children are only asked for
        // once the item is inaccessible.
        RunningProgram.await("HypervDiscovery", "getDiscoveryItems", "[]", a -> a.contains("\"name\":\"hyperv-standalone\",\"state\":\"INACCESSIBLE\""));
        // the item has no cluster: its children are only the hosts attached to it
        String children = RunningProgram.call("InventoryManagement", "list", "[{\"nodeId\":" + id.group(1) + ",\"nodeType\":\"HYPERV_DISCOVERY_ITEM\"}]");
        // A standalone item with no reachable hosts has an empty data array under result.
        assertTrue(children.contains("\"type\":\"rpc\"") && children.contains("\"result\":{\"data\":[]"), children);
    }
}
