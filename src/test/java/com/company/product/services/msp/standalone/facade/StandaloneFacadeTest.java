/*
 * Checks through RunningProgram.call that a new program reports no MSP, and that connecting to an
 * MSP at a free loopback port is refused.
 */
package com.company.product.services.msp.standalone.facade;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import static com.company.product.bootstrap.RunningProgram.assertRefused;
import static com.company.product.bootstrap.RunningProgram.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The StandaloneManagement jobs through the running program's router: a new program is connected to no MSP, and
 * a connection to an MSP at a loopback port where none listens is refused by the host.
 */
class StandaloneFacadeTest {

    @Test
    void aConnectionToAnMspThatIsNotHereIsRefused() throws Exception {
        // A program not connected to any MSP answers null.
        assertTrue(call("StandaloneManagement", "getMspInfo", "[]").contains("\"result\":null"));
        int port;
        // Port 0 makes the system pick a free port. The socket is closed at once, so the port has
        // no listener when the connect call reaches it and the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        assertRefused(call("StandaloneManagement", "connect", "[{\"host\":\"127.0.0.1\",\"port\":" + port + ",\"username\":\"admin\",\"password\":\"secret\"}]"),
                "Connection refused");
    }
}
