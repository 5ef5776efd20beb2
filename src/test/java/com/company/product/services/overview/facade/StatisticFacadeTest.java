/*
 * Reads counts from the StatisticManagement summaries through RunningProgram.call. The total
 * helper pulls totalCount out of the transporter summary, so the transporter test can compare the
 * count before adding, after adding and after removing.
 */
package com.company.product.services.overview.facade;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static com.company.product.bootstrap.RunningProgram.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The overview statistics through the running program: two added transporters are counted, and the job states
 * come one per asked day.
 */
class StatisticFacadeTest {

    private static int total() throws Exception {
        String summary = call("StatisticManagement", "getTransporterSummary", "[]");
        // The first totalCount in the summary is taken, and a summary without one fails the
        // assertion.
        Matcher total = Pattern.compile("\"totalCount\":(\\d+)").matcher(summary);
        assertTrue(total.find(), summary);
        return Integer.parseInt(total.group(1));
    }

    @Test
    void twoAddedTransportersAreCounted() throws Exception {
        int before = total();
        List<String> ids = new ArrayList<>();
        for (String name : new String[]{"statistic-a", "statistic-b"}) {
            // addTransporter returns the id that remove later needs.
            ids.add(RunningProgram.addTransporter(name, "localhost", ""));
        }
        // The count is checked straight after adding, before any removal.
        assertEquals(before + 2, total());
        // a transporter is removed once its discovery has ended
        for (int i = 0; i < 60 && total() > before; i++) {
            // Removal is tried again every second, at most 60 times, while the count stays above
            // where it started, and each round sends remove for both ids.
            Thread.sleep(1000);
            for (String id : ids) {
                call("TransporterManagement", "remove", "[" + id + ",false]");
            }
        }
        assertEquals(before, total());
    }

    @Test
    void theJobStatesComeOnePerAskedDay() throws Exception {
        String states = call("StatisticManagement", "getJobStatusInLastXDays", "[3," + System.currentTimeMillis() + ",0]");
        // Three days are asked, ending now with offset 0. Splitting on the skippedCount key gives
        // one piece more than the number of times it occurs, so 3 means one entry per day.
        assertEquals(3, states.split("\"skippedCount\"").length - 1, states);
    }
}
