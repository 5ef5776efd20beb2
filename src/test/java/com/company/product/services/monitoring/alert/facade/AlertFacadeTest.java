package com.company.product.services.monitoring.alert.facade;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import static com.company.product.bootstrap.RunningProgram.assertRefused;
import static com.company.product.bootstrap.RunningProgram.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The alert template and alert history jobs through the running program: saved templates are listed with the count
 * of their rules, switched off and deleted; no alert is raised without a monitored host.
 */
class AlertFacadeTest {

    private static final String LIST = "[{\"hvType\":\"VMWARE\",\"filter\":{\"count\":10,\"sort\":\"name\",\"criteria\":[{\"name\":\"name\",\"type\":\"LIKE\",\"value\":\"alert-test-\"}]}}]";

    @Test
    void twoSavedTemplatesAreListedSwitchedOffAndDeleted() throws Exception {
        String rule = "{\"counterType\":\"HOST_AVERAGE_CPU_USAGE\",\"condition\":\"GREATER_THAN\",\"metricUnit\":\"PERCENT\",\"conditionVal\":\"90\",\"conditionTime\":5,\"conditionTimeUnit\":\"MINUTE\"";
        call("AlertTemplateManagement", "saveAlertTemplate", "[{\"name\":\"alert-test-a\",\"type\":\"VM\",\"severity\":\"ERROR\",\"hvType\":\"VMWARE\",\"rules\":["
                + rule + ",\"active\":true}," + rule + ",\"active\":false}]}]");
        call("AlertTemplateManagement", "saveAlertTemplate", "[{\"name\":\"alert-test-b\",\"type\":\"HOST\",\"severity\":\"CRITICAL\",\"hvType\":\"VMWARE\"}]");
        String list = call("AlertTemplateManagement", "listAlertTemplates", LIST);
        for (int i = 0; i < 60 && !list.contains("\"total\":2"); i++) {
            Thread.sleep(500);
            list = call("AlertTemplateManagement", "listAlertTemplates", LIST);
        }
        Matcher listed = Pattern.compile("\"vid\":\"(ALERT_TEMPLATE-\\d+)\",\"name\":\"alert-test-a\".*\"severity\":\"ERROR\",\"state\":\"ENABLED\".*"
                + "\"ruleDescription\":\"\\D*2\\D+1\\D+1\".*\"vid\":\"(ALERT_TEMPLATE-\\d+)\",\"name\":\"alert-test-b\".*\"severity\":\"CRITICAL\",\"state\":\"ENABLED\".*\"total\":2")
                .matcher(list);
        assertTrue(listed.find(), list);
        call("AlertTemplateManagement", "updateAlertTemplateState", "[{\"vid\":\"" + listed.group(2) + "\",\"hvType\":\"VMWARE\",\"state\":\"DISABLED\"}]");
        String template = call("AlertTemplateManagement", "getAlertTemplate", "[\"" + listed.group(2) + "\",\"VMWARE\"]");
        assertTrue(template.contains("\"name\":\"alert-test-b\"") && template.contains("\"type\":\"HOST\"") && template.contains("\"state\":\"DISABLED\""), template);
        call("AlertTemplateManagement", "deleteAlertTemplate", "[[\"" + listed.group(1) + "\",\"" + listed.group(2) + "\"],\"VMWARE\"]");
        String after = call("AlertTemplateManagement", "listAlertTemplates", LIST);
        assertTrue(after.contains("\"result\":{\"data\":[],\"total\":0}"), after);
        String bySource = call("AlertTemplateManagement", "listAlertTemplates", LIST.replace("\"name\",\"type\"", "\"sourceName\",\"type\""));
        assertTrue(bySource.contains("\"result\":{\"data\":[],\"total\":0}"), bySource);
    }

    @Test
    void noAlertIsRaisedWithoutAMonitoredHostAndOnlyVmwareHasAlerts() throws Exception {
        String list = call("AlertHistoryManagement", "listAlertHistory",
                "[{\"hvType\":\"VMWARE\",\"filter\":{\"count\":10,\"sort\":\"severity\",\"criteria\":[{\"name\":\"severity\",\"type\":\"IN\",\"values\":[\"CRITICAL\"]}]}}]");
        assertTrue(list.contains("\"result\":{\"data\":[],\"total\":0}"), list);
        String summary = call("AlertHistoryManagement", "getAlertHistorySummary", "[\"VMWARE\"]");
        assertTrue(summary.contains("{\"countAlertHistory\":0,\"countCriticalAlertHistory\":0,\"countErrorAlertHistory\":0,\"countCautionAlertHistory\":0}"), summary);
        assertRefused(call("AlertHistoryManagement", "getAlertHistorySummary", "[\"HYPERV\"]"), "unknown integration discriminator: HYPERV");
    }
}
