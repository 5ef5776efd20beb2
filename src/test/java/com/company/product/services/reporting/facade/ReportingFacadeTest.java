package com.company.product.services.reporting.facade;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The ReportingManagement jobs through the running program's router.
 */
class ReportingFacadeTest {

    private static String call(String method, String data) throws Exception {
        return RunningProgram.get().adminSession().router("ReportingManagement", method, data);
    }

    private static String settings(boolean sendErrors, String recipients) {
        return "[{\"sendErrors\":" + sendErrors + ",\"sendWarnings\":false,\"alarmsAndNotificationsRecipientList\":" + recipients
                + ",\"limitEmailNotification\":true,\"emailNotificationFrequency\":15,\"notificationsPerHour\":4,\"attachPdf\":false,\"attachCsv\":true"
                + ",\"sendJobReports\":false,\"jobRecipientList\":null,\"sendScheduledOverviewReports\":false,\"scheduledOverviewRecipientList\":null"
                + ",\"sendScheduledProtectionCoverageReports\":false,\"scheduledProtectionCoverageRecipientList\":null"
                + ",\"sendScheduledFailedItemProtectionReports\":false,\"scheduledFailedItemProtectionRecipientList\":null"
                + ",\"failedItemProtectionPriorTime\":7,\"failedItemProtectionTypeTime\":\"DAY\",\"schedule\":null}]";
    }

    @Test
    void savedSettingsAreReadBack() throws Exception {
        assertTrue(call("setReportingSettings", settings(true, "\"ops@example.com\"")).contains("\"type\":\"rpc\""));
        String read = call("getReportingSettings", "[]");
        assertTrue(read.contains("\"sendErrors\":true") && read.contains("\"alarmsAndNotificationsRecipientList\":\"ops@example.com\"")
                && read.contains("\"emailNotificationFrequency\":15") && read.contains("\"attachCsv\":true")
                && read.contains("\"failedItemProtectionPriorTime\":7"), read);
    }

    @Test
    void reportingIsNotConfiguredWhileErrorsAreSentToNoRecipient() throws Exception {
        call("setReportingSettings", settings(true, "null"));
        String configured = call("isConfigured", "[]");
        assertTrue(configured.contains("\"result\":false"), configured);
        call("setReportingSettings", settings(false, "null"));
        configured = call("isConfigured", "[]");
        assertTrue(configured.contains("\"result\":true"), configured);
    }

    @Test
    void theProtectionCoverageReportIsWrittenAsCsv() throws Exception {
        String csv = call("createProtectionCoverageReport", "[0,\"CSV\"]");
        assertTrue(csv.toLowerCase().contains("protection coverage report") && !csv.contains("\"type\":\"exception\""), csv);
    }

    @Test
    void theProtectionCoverageReportIsRenderedFromItsTemplate() throws Exception {
        assertTrue(call("createProtectionCoverageReport", "[0,\"PDF\"]").startsWith("%PDF-"));
        String html = call("createProtectionCoverageReport", "[0,\"HTML\"]");
        assertTrue(html.startsWith("<!DOCTYPE html>") && html.contains("<title>Reporting protection coverage report</title>"), html);
    }

    @Test
    void theOverviewReportIsRenderedFromTheGroupTemplate() throws Exception {
        String overview = call("createOverviewReport", "[0,\"PDF\"]");
        assertFalse(overview.contains("\"type\":\"exception\""), overview);
    }

    @Test
    void aReportOfAnUnknownGroupIsRefused() throws Exception {
        String refused = call("createGroupReport", "[999,null,null,0,\"PDF\"]");
        assertTrue(refused.contains("\"type\":\"exception\"") && refused.contains("The item is not found."), refused);
        refused = call("createFailedMachineProtectionReport", "[999,null,null,0,\"CSV\"]");
        assertTrue(refused.contains("\"type\":\"exception\"") && refused.contains("The item is not found."), refused);
    }

    @Test
    void aReportOfAnUnknownJobIsRefused() throws Exception {
        String refused = call("createJobReport", "[999,null,null,null,0,\"PDF\"]");
        assertTrue(refused.contains("\"type\":\"exception\"") && refused.contains("\"result\":null"), refused);
    }

    @Test
    void aSkippedItemsReportNeedsARun() throws Exception {
        String refused = call("createJobSkippedItemsReport", "[\"x\",999,0,\"CSV\"]");
        assertTrue(refused.contains("\"type\":\"exception\"") && refused.contains("ReportingServiceException"), refused);
    }

    @Test
    void validDatesNeedARequest() throws Exception {
        String refused = call("collectValidDates", "[{}]");
        assertTrue(refused.contains("\"type\":\"exception\"") && refused.contains(" is empty."), refused);
    }
}
