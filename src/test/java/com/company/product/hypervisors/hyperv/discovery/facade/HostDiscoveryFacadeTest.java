package com.company.product.hypervisors.hyperv.discovery.facade;

import java.net.ServerSocket;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The discovery of Hyper-V and Proxmox hosts and of NetApp, HPE 3PAR and HPE Nimble arrays through the running
 * program's router: two hosts are added, 127.0.0.1 and localhost at a port that nothing serves, and the discovery
 * that follows finds each refusing.
 */
class HostDiscoveryFacadeTest {

    /** Adds the two hosts with the rest of the item and waits for both to be found inaccessible. */
    private static void assertTwoHostsRefuse(String action, String prefix, String rest) throws Exception {
        // The admin session is used for the creates; the later poll goes through
        // RunningProgram.await.
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        int port;
        // Binding port 0 gets a free port from the system. The socket is closed at once, so
        // nothing listens there when discovery connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        for (String host : new String[]{"127.0.0.1", "localhost"}) {
            // The JSON is built by concatenation, and rest is spliced in after the port, so it
            // must be a comma-separated field list with no leading comma. A reply of type "rpc"
            // marks a successful call.
            String created = admin.router(action, "create", "[{\"name\":\"" + prefix + host + "\",\"host\":\"" + host + "\",\"port\":" + port + "," + rest + "}]");
            assertTrue(created.contains("\"type\":\"rpc\""), created);
        }
        // These fragments rely on the serialised item putting state right after name.
        String first = "\"name\":\"" + prefix + "127.0.0.1\",\"state\":\"INACCESSIBLE\"";
        String second = "\"name\":\"" + prefix + "localhost\",\"state\":\"INACCESSIBLE\"";
        // Discovery runs in the background, so the list is polled until both items are
        // inaccessible. The assert repeats the check, so a returned list without both states fails
        // with that list as the message.
        String items = RunningProgram.await(action, "getDiscoveryItems", "[]", a -> a.contains(first) && a.contains(second));
        assertTrue(items.contains(first) && items.contains(second), items);
    }

    @Test
    void twoHypervHostsAreAddedAndRefuseTheDiscovery() throws Exception {
        assertTwoHostsRefuse("HypervDiscovery", "hyperv-", "\"type\":\"HOST\",\"username\":\"u\",\"password\":\"p\",\"skipHttpsListenerConfig\":false");
    }

    @Test
    void twoProxmoxHostsAreAddedAndRefuseTheDiscovery() throws Exception {
        assertTwoHostsRefuse("ProxmoxDiscovery", "proxmox-", "\"type\":\"HOST\",\"username\":\"u\",\"password\":\"p\",\"sshPort\":1");
    }

    @Test
    void twoNetAppArraysAreAddedAndRefuseTheDiscovery() throws Exception {
        assertTwoHostsRefuse("NetAppDiscovery", "netapp-", "\"username\":\"u\",\"password\":\"p\",\"protocolType\":\"HTTPS\"");
    }

    @Test
    void twoHpe3ParArraysAreAddedAndRefuseTheDiscovery() throws Exception {
        assertTwoHostsRefuse("Hpe3ParDiscovery", "3par-", "\"username\":\"u\",\"password\":\"p\",\"deviceType\":\"HPE3PAR\"");
    }

    @Test
    void twoHpeNimbleArraysAreAddedAndRefuseTheDiscovery() throws Exception {
        assertTwoHostsRefuse("HpeNimbleDiscoveryManagement", "nimble-", "\"username\":\"u\",\"password\":\"p\",\"deviceType\":\"HPE_NIMBLE\"");
    }
}
