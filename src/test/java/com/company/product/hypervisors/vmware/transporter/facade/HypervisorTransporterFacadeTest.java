/*
 * Each test deploys or saves transporters through the program's router, checks what was stored and
 * removes each one before it ends. id pulls a numeric id out of a JSON reply by a regex group.
 * settleAndRemove polls with RunningProgram.await until the transporter reaches the wanted state
 * with no status or lock, removes it and polls again until the list no longer shows its id.
 * Deployments name ids the test expects not to exist and so settle INACCESSIBLE; agents saved for
 * localhost settle OK.
 */
package com.company.product.hypervisors.vmware.transporter.facade;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The transporters of the hypervisors through the running program's router: deployed as a VM on a VMware or
 * Nutanix host, which isn't there, or added as the VM agent of a machine, which the program's emulated
 * transporter answers for. Each transporter is removed again, as a new program has none.
 */
class HypervisorTransporterFacadeTest {

    /**
     * Returns the first capture group and fails the test, showing the whole answer, when the
     * pattern isn't found.
     */
    private static String id(String answer, String pattern) {
        Matcher id = Pattern.compile(pattern).matcher(answer);
        assertTrue(id.find(), answer);
        return id.group(1);
    }

    /** The transporter once nothing works on it and it is in the state; then it is removed. */
    private static String settleAndRemove(RunningProgram.Session admin, String id, String state) throws Exception {
        // Waits for the state, status NONE and both locks false together before removing.
        String transporter = RunningProgram.await("TransporterManagement", "get", "[" + id + "]", a -> a.contains("\"state\":\"" + state + "\"")
                && a.contains("\"status\":\"NONE\"") && a.contains("\"lockedShared\":false,\"lockedExclusive\":false"));
        admin.router("TransporterManagement", "remove", "[" + id + ",false]");
        // The comma after the id keeps id 1 from being matched by id 12, so the wait ends only
        // when this one is gone.
        RunningProgram.await("TransporterManagement", "list", "[null]", a -> !a.contains("\"id\":" + id + ","));
        // Returns the transporter as read before removal, for the caller to inspect.
        return transporter;
    }

    private static void assertTwoDeploymentsFail(String action, String type, String deploymentInfo) throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        for (String name : new String[]{type + "-a", type + "-b"}) {
            // Both names use the same body; only the platform-specific deployment info differs,
            // and the object it opens is closed by the '}}' at the end of this body.
            String deployed = admin.router(action, "deploy", "[{\"name\":\"" + name + "\",\"description\":\"\",\"type\":\"" + type + "\",\"port\":9446,"
                    + "\"dataPortRangeStart\":9448,\"dataPortRangeEnd\":10000,\"loadFactor\":6,\"additionalLoadFactor\":0,\"loggingLevel\":\"AUTO\","
                    + deploymentInfo + ",\"ipConfigurationMode\":\"DHCP\",\"dnsConfigurationMode\":\"DHCP\"}}]");
            // Takes the new transporter's id from the numeric result of deploy.
            String transporter = settleAndRemove(admin, id(deployed, "\"result\":(\\d+)"), "INACCESSIBLE");
            // A failed deployment still carries its name and type, with changeStatus
            // DEPLOY_PENDING.
            assertTrue(transporter.contains("\"name\":\"" + name + "\"") && transporter.contains("\"type\":\"" + type + "\"")
                    && transporter.contains("\"changeStatus\":\"DEPLOY_PENDING\""), transporter);
        }
    }

    @Test
    void twoVmwareTransportersDeployedOnAHostThatIsNotThereFail() throws Exception {
        // Ids 999 name an ESX host, datastore and network the test expects to be absent.
        assertTwoDeploymentsFail("VmwareTransporterManagement", "VMWARE", "\"vmwareDeploymentInfo\":{\"esxHostId\":999,\"datastoreId\":999,\"networkId\":999");
    }

    @Test
    void twoNutanixTransportersDeployedOnAClusterThatIsNotThereFail() throws Exception {
        // Ids 999 name a cluster, storage container and network the test expects to be absent.
        assertTwoDeploymentsFail("NutanixTransporterManagement", "NUTANIX", "\"nutanixDeploymentInfo\":{\"clusterId\":999,\"storageContainerId\":999,\"networkId\":999");
    }

    @Test
    void twoVmAgentsAreSavedAndFoundByTheirHost() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        // The credential is created first because each agent refers to it as CREDENTIAL- plus its
        // id.
        String credential = id(admin.router("CredentialManagement", "createOrUpdate",
                "[{\"type\":\"PASSWORD\",\"username\":\"agent-user\",\"password\":\"agent-secret\"},null]"), "\"result\":(\\d+)");
        // one after the other on this machine (a transporter that another test keeps may hold 127.0.0.1)
        for (String name : new String[]{"agent-a", "agent-b"}) {
            String saved = admin.router("VmAgentDiscoveryManagement", "saveAgent",
                    "[{\"id\":0,\"name\":\"" + name + "\",\"host\":\"localhost\",\"credentialVid\":\"CREDENTIAL-" + credential + "\"}]");
            // The save reply must mark the agent available.
            assertTrue(saved.contains("\"available\":true"), saved);
            String found = admin.router("VmAgentDiscoveryManagement", "getByHost", "[\"localhost\"]");
            assertTrue(found.contains("\"name\":\"" + name + "\"") && found.contains("\"type\":\"VMAGENT\""), found);
            // The agent's id comes from the getByHost reply, and the agent must settle at OK
            // before it is removed.
            settleAndRemove(admin, id(found, "\"id\":(\\d+)"), "OK");
        }
        // The credential is removed only once both agents that refer to it are gone.
        admin.router("CredentialManagement", "remove", "[" + credential + "]");
    }
}
