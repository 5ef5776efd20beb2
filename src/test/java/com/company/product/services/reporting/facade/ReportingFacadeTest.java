/*
 * Drives the ReportingManagement jobs end to end through RunningProgram.call, which takes a
 * service name, a method name and a JSON array of arguments and returns the reply as a string.
 * Each test checks that reply only by substring. A successful reply carries "type":"rpc", and
 * refusals are checked with assertRefused against an expected fragment. The settings tests share
 * the program's stored reporting settings, so each one writes the settings it needs before reading
 * them back rather than relying on test order.
 */
package com.company.product.services.reporting.facade;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static com.company.product.bootstrap.RunningProgram.assertRefused;
import static com.company.product.bootstrap.RunningProgram.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The ReportingManagement jobs through the running program's router.
 */
class ReportingFacadeTest {

    /**
     * Builds the one-element JSON argument array for setReportingSettings. Only sendErrors and the
     * alarm recipient list vary, and recipients is spliced in raw, so it must already be JSON: a
     * quoted string or the literal null. Every other field stays fixed so the read-back can be
     * matched against known values such as frequency 15 and prior time 7.
     */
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
        // The write is checked only for an rpc reply; the read-back below proves the values were
        // stored and not merely accepted.
        assertTrue(call("ReportingManagement", "setReportingSettings", settings(true, "\"ops@example.com\"")).contains("\"type\":\"rpc\""));
        String read = call("ReportingManagement", "getReportingSettings", "[]");
        // The reply is passed as the assertion message, so a failure prints what was actually
        // stored.
        assertTrue(read.contains("\"sendErrors\":true") && read.contains("\"alarmsAndNotificationsRecipientList\":\"ops@example.com\"")
                && read.contains("\"emailNotificationFrequency\":15") && read.contains("\"attachCsv\":true")
                && read.contains("\"failedItemProtectionPriorTime\":7"), read);
    }

    @Test
    void reportingIsNotConfiguredWhileErrorsAreSentToNoRecipient() throws Exception {
        // With sendErrors true and a null recipient list, isConfigured answers false. Turning
        // sendErrors off with the same null list makes it true, so a recipient is required only
        // while errors are sent.
        call("ReportingManagement", "setReportingSettings", settings(true, "null"));
        String configured = call("ReportingManagement", "isConfigured", "[]");
        assertTrue(configured.contains("\"result\":false"), configured);
        call("ReportingManagement", "setReportingSettings", settings(false, "null"));
        configured = call("ReportingManagement", "isConfigured", "[]");
        assertTrue(configured.contains("\"result\":true"), configured);
    }

    @Test
    void theProtectionCoverageReportIsWrittenAsCsv() throws Exception {
        // The arguments are [0, format]. The CSV body is matched case-insensitively on its heading
        // and must not be an exception reply.
        String csv = call("ReportingManagement", "createProtectionCoverageReport", "[0,\"CSV\"]");
        assertTrue(csv.toLowerCase().contains("protection coverage report") && !csv.contains("\"type\":\"exception\""), csv);
    }

    @Test
    void theProtectionCoverageReportIsRenderedFromItsTemplate() throws Exception {
        // The same call with only the format changed yields PDF, recognised by its %PDF- header,
        // and HTML, recognised by its doctype and title.
        assertTrue(call("ReportingManagement", "createProtectionCoverageReport", "[0,\"PDF\"]").startsWith("%PDF-"));
        String html = call("ReportingManagement", "createProtectionCoverageReport", "[0,\"HTML\"]");
        assertTrue(html.startsWith("<!DOCTYPE html>") && html.contains("<title>Reporting protection coverage report</title>"), html);
    }

    @Test
    void theOverviewReportIsRenderedFromTheGroupTemplate() throws Exception {
        String overview = call("ReportingManagement", "createOverviewReport", "[0,\"PDF\"]");
        // Unlike the coverage report, this reply is checked to contain both the rpc envelope and
        // the PDF header, not to start with the header.
        assertTrue(overview.contains("\"type\":\"rpc\"") && overview.contains("%PDF-"), overview);
    }

    @Test
    void aReportOfAnUnknownGroupIsRefused() throws Exception {
        // 999 is an id expected to match no group. Both the group report and the failed machine
        // protection report refuse it with the same not-found message.
        String refused = call("ReportingManagement", "createGroupReport", "[999,null,null,0,\"PDF\"]");
        assertRefused(refused, "The item is not found.");
        refused = call("ReportingManagement", "createFailedMachineProtectionReport", "[999,null,null,0,\"CSV\"]");
        assertRefused(refused, "The item is not found.");
    }

    @Test
    void aReportOfAnUnknownJobIsRefused() throws Exception {
        String refused = call("ReportingManagement", "createJobReport", "[999,null,null,null,0,\"PDF\"]");
        // An unknown job is not refused with a message; the expected fragment is a null result.
        assertRefused(refused, "\"result\":null");
    }

    @Test
    void aSkippedItemsReportNeedsARun() throws Exception {
        // With the arguments "x" and 999, the reply is expected to name ReportingServiceException.
        String refused = call("ReportingManagement", "createJobSkippedItemsReport", "[\"x\",999,0,\"CSV\"]");
        assertRefused(refused, "ReportingServiceException");
    }

    @Test
    void validDatesNeedARequest() throws Exception {
        // An empty request object is refused with a message ending in " is empty.".
        String refused = call("ReportingManagement", "collectValidDates", "[{}]");
        assertRefused(refused, " is empty.");
    }
}
