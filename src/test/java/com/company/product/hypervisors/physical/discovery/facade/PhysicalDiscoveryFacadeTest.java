/*
 * Discovers a Windows machine end to end through router calls, confirms the reuse of the emulated
 * transporter, and then opens and closes a recovery agent session against that machine. Waiting
 * goes through RunningProgram.await with a predicate on the answer. The helpers turn a missing
 * text or pattern into a failure that prints the whole answer.
 */
package com.company.product.hypervisors.physical.discovery.facade;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The PhysicalDiscovery jobs through the running program's router, on the program's emulated
 * transporter (non-production mode).
 */
class PhysicalDiscoveryFacadeTest {

    /** The discovery item once its answer holds the text. */
    private static String await(String id, String text) throws Exception {
        // The check is repeated so that an answer lacking the text fails the test with that answer
        // as the message.
        String answer = RunningProgram.await("PhysicalDiscovery", "getDiscoveryItem", "[" + id + "]", a -> a.contains(text));
        assertTrue(answer.contains(text), answer);
        return answer;
    }

    private static Matcher find(String regex, String answer) {
        // Only the first match is used; a missing match stops the test, so callers can read groups
        // at once.
        Matcher matcher = Pattern.compile(regex).matcher(answer);
        assertTrue(matcher.find(), answer);
        return matcher;
    }

    @Test
    void aWindowsMachineWithAnAgentIsDiscoveredThroughAnEmulatedTransporterOnceItsReuseIsConfirmed() throws Exception {
        String transporter = RunningProgram.keptTransporter();
        // The JSON is left without its closing brace so the update can append vid and confirmed to
        // the same fields.
        String item = "{\"name\":\"physical-windows\",\"type\":\"WINDOWS\",\"host\":\"127.0.0.1\",\"useExistingAgent\":true,\"username\":\"u\",\"password\":\"p\"";
        RunningProgram.call("PhysicalDiscovery", "create", "[" + item + "}]");
        // The item's number is read from its vid, matched by its name and a null masterVid.
        String id = find("\"vid\":\"PHYSICAL_DISCOVERY_ITEM-(\\d+)\",\"masterVid\":null,\"name\":\"physical-windows\"",
                RunningProgram.call("PhysicalDiscovery", "getDiscoveryItems", "[]")).group(1);
        // the emulated transporter is no physical agent: its reuse waits for a confirmation
        await(id, "\"confirmReason\":\"REUSE_TRANSPORTER\"");
        RunningProgram.call("PhysicalDiscovery", "update", "[" + item + ",\"vid\":\"PHYSICAL_DISCOVERY_ITEM-" + id + "\",\"confirmed\":true}]");

        // The machine's PM- vid is read from the item's targetVid once the item reports a first
        // discovery.
        String machine = find("\"targetVid\":\"(PM-\\d+)\"", await(id, "\"wasDiscoveredOnce\":true")).group(1);
        String node = RunningProgram.call("InventoryManagement", "getNodes", "[false,[\"" + machine + "\"]]");
        assertTrue(node.contains("\"osName\":\"Microsoft Windows\"") && node.contains("\"transporterVid\":\"TRANSPORTER-" + transporter + "\""), node);

        // a recovery agent at the machine's address, given no credentials, reads them from the machine's discovery item
        // through its transporter (once the transporter's discovery, which the machine's started, has let go of it)
        RunningProgram.await("TransporterManagement", "get", "[" + transporter + "]", a -> a.contains("\"lockedExclusive\":false"));
        // Only the credential type is sent, with no user or password.
        String agent = find("\"sessionUuid\":\"([^\"]+)\"", RunningProgram.call("RtsItemRecoveryManagement", "createAgentSession",
                "[{\"ipAddress\":\"127.0.0.1\",\"credential\":{\"type\":\"PASSWORD\"},\"isSourceWindows\":true}]")).group(1);
        String state = RunningProgram.await("RtsItemRecoveryManagement", "getAgentState", "[\"" + agent + "\"]", a -> a.contains("\"state\":\"ACTIVE\""));
        assertTrue(state.contains("\"state\":\"ACTIVE\""), state);
        RunningProgram.call("RtsItemRecoveryManagement", "closeAgentSession", "[\"" + agent + "\",true,false]");
        // The list is awaited until empty, since the close is not assumed to take effect at once.
        String sessions = RunningProgram.await("RtsItemRecoveryManagement", "listSessions", "[]", a -> a.contains("\"result\":[]"));
        assertTrue(sessions.contains("\"result\":[]"), sessions);
    }
}
