/*
 * Creates a vCloud discovery item whose director address is a closed local port, then checks
 * through the router that it is stored and listed with no organisations.
 */
package com.company.product.hypervisors.vcloud.discovery.facade;

import java.net.ServerSocket;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The VcloudDiscovery jobs through the running program's router. No vCloud Director answers here.
 */
class VcloudDiscoveryFacadeTest {

    @Test
    void anItemWhoseDirectorCannotBeReachedIsListedAsStored() throws Exception {
        // Port 0 picks a free port and the socket closes right away, so nothing answers there.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String created = RunningProgram.call("VcloudDiscovery", "create", "[{\"name\":\"vcloud-unreachable\",\"host\":\"127.0.0.1\",\"port\":" + port
                + ",\"username\":\"u\",\"password\":\"p\",\"virtualCenterDtos\":[]}]");
        // Create gives a result even though the director cannot be reached.
        assertTrue(created.contains("\"result\":"), created);
        String list = RunningProgram.call("VcloudDiscovery", "getDiscoveryItems", "[]");
        // orgCount 0 shows that nothing was discovered from the director.
        assertTrue(list.contains("\"type\":\"rpc\"") && list.contains("\"name\":\"vcloud-unreachable\"") && list.contains("\"orgCount\":0"), list);
    }
}
