/*
 * Calls the real-time replication facades through RunningProgram.call. The setup test starts a
 * setup for a cluster id that has no cluster behind it, then polls the activity list until that
 * setup shows as failed.
 */
package com.company.product.services.realtime.facade;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import static com.company.product.bootstrap.RunningProgram.assertRefused;
import static com.company.product.bootstrap.RunningProgram.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The real-time replication facades (RealtimeReplicationManagement, SetupRtrServiceManagement) through the
 * running program's router. No vCenter is added in this start: its installers stand behind the licence, and
 * setting the service up on a cluster that is not here ends as a failed activity.
 */
class RealtimeReplicationFacadeTest {

    @Test
    void theInstallersOfTheServiceNeedALicence() throws Exception {
        // Asking for the installer bundle name is refused by the licence check.
        assertRefused(call("RealtimeReplicationManagement", "getIoFilterBundleName", "[]"), "FeatureNotLicensed");
    }

    @Test
    void settingUpTheServiceOnAClusterThatIsNotHereFails() throws Exception {
        // No cluster has the filter installed, so the list is empty.
        assertTrue(call("SetupRtrServiceManagement", "getClustersInstalledProductIoFilter", "[]").contains("\"result\":[]"));
        // The setup call's own answer is not checked, because the failure shows up later as an
        // activity.
        call("SetupRtrServiceManagement", "setupRealtimeReplicationService", "[{\"clusterInstalledIoFilter\":[],\"clusterInstallIoFilter\":[{\"identifier\":999,"
                + "\"vid\":\"VMWARE_CLUSTER-999\",\"name\":\"cluster\"}],\"virtualMachineAssignedProductStoragePolicy\":[],\"virtualMachineAssignProductStoragePolicy\":[]}]");
        // The pattern matches a SETUP_RTR_SERVICE activity whose FAILED status lies in the same
        // JSON object, since [^}]* cannot cross that object's closing brace.
        Pattern failed = Pattern.compile("\"type\":\"SETUP_RTR_SERVICE\",[^}]*\"status\":\"FAILED\"");
        String activities = call("ActivityManagement", "getActivities", "[{\"startIndex\":0,\"pageSize\":50}]");
        // The first 50 activities are read again every half second, at most 40 times (about 20
        // seconds).
        for (int i = 0; i < 40 && !failed.matcher(activities).find(); i++) {
            Thread.sleep(500);
            activities = call("ActivityManagement", "getActivities", "[{\"startIndex\":0,\"pageSize\":50}]");
        }
        assertTrue(failed.matcher(activities).find(), activities);
    }
}
