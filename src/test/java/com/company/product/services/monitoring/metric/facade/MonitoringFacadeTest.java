package com.company.product.services.monitoring.metric.facade;

import org.junit.jupiter.api.Test;

import static com.company.product.bootstrap.RunningProgram.await;
import static com.company.product.bootstrap.RunningProgram.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The VMware monitoring facades (MonitoringManagement, VmwareMonitoringReportManagement) through the running
 * program's router. No vCenter is added in this start: the monitoring settings are saved and read back, and a
 * report holds no vCenter server and no host.
 */
class MonitoringFacadeTest {

    @Test
    void theItemsLeftOutOfMonitoringAreSavedAndReadBack() throws Exception {
        call("MonitoringManagement", "saveMonitoring", "[{\"hvType\":\"VMWARE\",\"containers\":[],\"objects\":[],\"excludedVid\":[\"VMWARE_VM-7\",\"VMWARE_VM-8\"]}]");
        String saved = call("MonitoringManagement", "getMonitoring", "[\"VMWARE\"]");
        for (int i = 0; i < 40 && !saved.contains("\"excludedVid\":[\"VMWARE_VM-7\",\"VMWARE_VM-8\"]"); i++) {
            Thread.sleep(500);
            saved = call("MonitoringManagement", "getMonitoring", "[\"VMWARE\"]");
        }
        assertTrue(saved.contains("\"excludedVid\":[\"VMWARE_VM-7\",\"VMWARE_VM-8\"]") && saved.contains("\"objects\":[]"), saved);
        call("MonitoringManagement", "saveMonitoring", "[{\"hvType\":\"VMWARE\",\"containers\":[],\"objects\":[],\"excludedVid\":[]}]");
    }

    @Test
    void aPolicyRuleGroupThatMatchesNoVmIsSavedAndReadBack() throws Exception {
        // the saves before this one run as tasks: wait until they are done
        await("MonitoringManagement", "getMonitoring", "[\"VMWARE\"]", answer -> answer.contains("\"excludedVid\":[],\"policyRuleGroup\":null"));
        call("MonitoringManagement", "saveMonitoring", "[{\"hvType\":\"VMWARE\",\"containers\":[],\"objects\":[],\"excludedVid\":[],"
                + "\"policyRuleGroup\":{\"condition\":\"AND\",\"policyRules\":[{\"type\":\"VMWARE_VM_NAME\",\"condition\":\"CONTAIN\",\"criteria\":\"no-such-vm\",\"position\":0}]}}]");
        String saved = await("MonitoringManagement", "getMonitoring", "[\"VMWARE\"]", answer -> answer.contains("\"criteria\":\"no-such-vm\""));
        call("MonitoringManagement", "saveMonitoring", "[{\"hvType\":\"VMWARE\",\"containers\":[],\"objects\":[],\"excludedVid\":[]}]");
        assertTrue(saved.contains("\"criteria\":\"no-such-vm\""), saved);
    }

    @Test
    void aReportHoldsNoVCenterServerAndNoHostWithoutAVCenter() throws Exception {
        String request = "[{\"hvType\":\"VMWARE\",\"loadTotalCount\":true,\"reportVid\":\"MONITORING_REPORT-1\",\"filter\":{\"start\":0,\"count\":10,\"sort\":\"hostName\",\"sortAsc\":true,\"criteria\":[]}}]";
        for (String method : new String[]{"getReportVCenterServers", "getReportInfrastructureHosts", "getReportProtectionHosts"}) {
            String report = call("VmwareMonitoringReportManagement", method, request);
            assertTrue(report.contains("\"result\":{\"data\":[],\"total\":0}"), report);
        }
    }
}
