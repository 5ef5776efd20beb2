/*
 * Drives TransporterManagement calls end to end through RunningProgram.call, which takes a facade
 * name, a method and a JSON argument array and returns the JSON answer as a string. The tests
 * search that string for fragments. The main test adds a transporter on a free port, waits until
 * discovery marks it, and checks listing, configuration and filtering. It then removes the
 * transporter with retries. The other tests each check one call's answer, or its refusal through
 * assertRefused.
 */
package com.company.product.services.transporter.facade;

import java.net.ServerSocket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static com.company.product.bootstrap.RunningProgram.assertRefused;
import static com.company.product.bootstrap.RunningProgram.call;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The TransporterManagement jobs through the running program's router; the program's emulated transporter
 * answers every host.
 */
class TransporterFacadeTest {

    @Test
    void anAddedTransporterIsDiscoveredListedAndRemoved() throws Exception {
        // Binding port 0 lets the system pick a free port; the socket is closed before the add, so
        // the transporter gets a port nothing listens on at that moment.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The add call takes one transporter object; its result is the new id, which the regex
        // pulls out and get, canRemove and remove reuse.
        String added = call("TransporterManagement", "add", "[{\"name\":\"transporter-added\",\"host\":\"localhost\",\"port\":" + port
                + ",\"dataPortRangeStart\":9448,\"dataPortRangeEnd\":10000,\"loadFactor\":10,\"additionalLoadFactor\":0,\"description\":\"\",\"loggingLevel\":\"AUTO\"}]");
        Matcher id = Pattern.compile("\"result\":(\\d+)").matcher(added);
        assertTrue(id.find(), added);
        // the emulated transporter answers the discovery that the add starts
        String read = RunningProgram.await("TransporterManagement", "get", "[" + id.group(1) + "]", a -> a.contains("\"wasDiscoveredOnce\":true"));
        // The stored record must keep the given name and port and report state OK.
        assertTrue(read.contains("\"name\":\"transporter-added\"") && read.contains("\"port\":" + port) && read.contains("\"state\":\"OK\""), read);
        assertTrue(call("TransporterManagement", "list", "[null]").contains("\"name\":\"transporter-added\""));
        // a discovered transporter configures the program's transporters
        assertTrue(call("ConfigurationInfoManagement", "isTransporterConfigured", "[]").contains("\"result\":true"));
        assertTrue(call("TransporterManagement", "getTransporters", "[null]").contains("\"name\":\"transporter-added\""));
        // sorting by the direct-connect column lists them too
        String sorted = call("TransporterManagement", "getTransporters", "[{\"filter\":{\"sort\":\"isProxyTransporter\",\"sortAsc\":true}}]");
        assertTrue(sorted.contains("\"name\":\"transporter-added\""), sorted);
        // The added transporter is not a proxy, so the proxy list must not contain it.
        assertFalse(call("TransporterManagement", "getProxyTransporters", "[null]").contains("transporter-added"));
        // canRemove only has to come back as an rpc reply; its content is not checked.
        String check = call("TransporterManagement", "canRemove", "[" + id.group(1) + "]");
        assertTrue(check.contains("\"type\":\"rpc\""), check);
        // a removal that meets a running discovery (the periodic one too) is refused with an alarm, so it is asked again
        String list = call("TransporterManagement", "list", "[null]");
        // At most 120 rounds of half a second, about a minute, re-reading the list; remove is sent
        // on rounds 0, 10, 20 and so on, which is every five seconds.
        for (int i = 0; i < 120 && list.contains("transporter-added"); i++) {
            if (i % 10 == 0) {
                assertTrue(call("TransporterManagement", "remove", "[" + id.group(1) + ",false]").contains("\"type\":\"rpc\""));
            }
            Thread.sleep(500);
            list = call("TransporterManagement", "list", "[null]");
        }
        // If the transporter is still listed after the loop, the test fails and prints the last
        // list.
        assertFalse(list.contains("transporter-added"), list);
    }

    @Test
    void aConnectionIsAnsweredByTheEmulatedTransporter() throws Exception {
        // Connect with id 0 to localhost port 12346; the answer must mark the transporter
        // available and carry the expected version string.
        String ping = call("TransporterManagement", "connect", "[{\"id\":0,\"host\":\"localhost\",\"port\":12346}]");
        assertTrue(ping.contains("\"available\":true") && ping.contains("\"versionNumber\":\"11.1.0\""), ping);
    }

    @Test
    void noDirectConnectPortIsInUse() throws Exception {
        // Port 1234 must not be reported as an active direct-connect port.
        assertTrue(call("TransporterManagement", "isExistActiveDirectConnectPort", "[1234]").contains("\"result\":false"));
    }

    @Test
    void thePackagesAreNamedByTheirIds() throws Exception {
        // The package info must give the base folder packages and map the Linux agent installer id
        // to its file name.
        String packages = call("TransporterManagement", "getPackagesInformation", "[]");
        assertTrue(packages.contains("\"packageBasePath\":\"packages\"") && packages.contains("\"AGENT_LINUX_INSTALLER_x86_64\":\"agent-linux.sh\""), packages);
    }

    @Test
    void anUpdateWithoutATransporterIsRefused() throws Exception {
        // An empty transporter object is refused with a message ending in is empty.
        String refused = call("TransporterManagement", "update", "[{}]");
        assertRefused(refused, " is empty.");
    }

    @Test
    void allTransportersAreRefreshed() throws Exception {
        // refreshAll only has to return an rpc reply.
        String refreshed = call("TransporterManagement", "refreshAll", "[]");
        assertTrue(refreshed.contains("\"type\":\"rpc\""), refreshed);
    }

    @Test
    void acceptingATransporterNeedsALicence() throws Exception {
        // accept with an empty object is refused as FeatureNotLicensed.
        String refused = call("TransporterManagement", "accept", "[{}]");
        assertRefused(refused, "FeatureNotLicensed");
    }
}
