package com.company.product.hypervisors.netapp.discovery.facade;

import java.net.ServerSocket;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The discovery of NetApp, HPE 3PAR and HPE Nimble arrays through the running program's router: two arrays are
 * added, 127.0.0.1 and localhost at a port that nothing serves, and the discovery that follows finds each refusing.
 */
class StorageDiscoveryFacadeTest {

    /** Adds the two hosts with the rest of the item and waits up to 20 seconds for both to be found inaccessible. */
    private static void assertTwoHostsRefuse(String action, String prefix, String rest) throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        for (String host : new String[]{"127.0.0.1", "localhost"}) {
            String created = admin.router(action, "create", "[{\"name\":\"" + prefix + host + "\",\"host\":\"" + host + "\",\"port\":" + port + "," + rest + "}]");
            assertTrue(created.contains("\"type\":\"rpc\""), created);
        }
        String first = "\"name\":\"" + prefix + "127.0.0.1\",\"state\":\"INACCESSIBLE\"";
        String second = "\"name\":\"" + prefix + "localhost\",\"state\":\"INACCESSIBLE\"";
        String items = "";
        for (int i = 0; i < 100 && !(items.contains(first) && items.contains(second)); i++) {
            Thread.sleep(200);
            items = admin.router(action, "getDiscoveryItems", "[]");
        }
        assertTrue(items.contains(first) && items.contains(second), items);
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
