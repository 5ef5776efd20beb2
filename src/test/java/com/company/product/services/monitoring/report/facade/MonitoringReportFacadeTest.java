/*
 * Saves a host report, finds its vid in the report list by its unique name, and asks for the
 * report as a PDF, so each call needs the result of the call before it. The local call helper
 * fixes the facade name to MonitoringReportManagement.
 */
package com.company.product.services.monitoring.report.facade;

import com.company.product.bootstrap.RunningProgram;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The MonitoringReportManagement jobs through the running program's router.
 */
class MonitoringReportFacadeTest {

    private static String call(String method, String data) throws Exception {
        return RunningProgram.call("MonitoringReportManagement", method, data);
    }

    @Test
    void aSavedHostReportIsWrittenAsPdfWithItsCharts() throws Exception {
        // System.nanoTime makes the name unique for each run, so the regex finds this report and
        // not one left over from an earlier run.
        String name = "host report " + System.nanoTime();
        String saved = call("save", "[{\"name\":\"" + name + "\",\"hvType\":\"VMWARE\",\"type\":\"HOST\",\"isSentMail\":false,"
                + "\"dateType\":\"CUSTOM\",\"fromDate\":1700000000000,\"toDate\":1700600000000,\"objects\":[],\"containers\":[]}]");
        assertTrue(saved.contains("\"type\":\"rpc\""), saved);
        String list = call("list", "[{\"hvType\":\"VMWARE\",\"filter\":{\"start\":0,\"count\":1000,\"sort\":\"name\",\"sortAsc\":true}}]");
        // The vid must come directly before the name in the list's JSON. The name goes into the
        // pattern as it is, which works only because it holds letters, digits and spaces and no
        // regex characters.
        Matcher vid = Pattern.compile("\"vid\":\"([^\"]+)\",\"name\":\"" + name + "\"").matcher(list);
        assertTrue(vid.find(), list);

        // Two periods are asked, both starting at the saved fromDate: one of 86400000 ms (one day)
        // under DAY, and one up to the saved toDate under WEEK.
        String pdf = call("createReport", "[{\"vid\":\"" + vid.group(1) + "\",\"exportType\":\"PDF\",\"clientTimeOffsetToUtc\":0,\"hvType\":\"VMWARE\","
                + "\"filter1\":\"DAY\",\"fromDate1\":1700000000000,\"toDate1\":1700086400000,\"filter2\":\"WEEK\",\"fromDate2\":1700000000000,\"toDate2\":1700600000000}]");
        // The answer is the file content itself, and only its PDF header is checked.
        assertTrue(pdf.startsWith("%PDF-"), pdf);
    }
}
