package com.company.product.services.overview.facade;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        Matcher total = Pattern.compile("\"totalCount\":(\\d+)").matcher(summary);
        assertTrue(total.find(), summary);
        return Integer.parseInt(total.group(1));
    }

    @Test
    void twoAddedTransportersAreCounted() throws Exception {
        int before = total();
        List<String> ids = new ArrayList<>();
        for (String name : new String[]{"statistic-a", "statistic-b"}) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            String added = call("TransporterManagement", "add", "[{\"name\":\"" + name + "\",\"host\":\"localhost\",\"port\":" + port
                    + ",\"dataPortRangeStart\":9448,\"dataPortRangeEnd\":10000,\"loadFactor\":10,\"additionalLoadFactor\":0,\"description\":\"\",\"loggingLevel\":\"AUTO\"}]");
            ids.add(added.replaceAll(".*\"result\":(\\d+).*", "$1"));
        }
        assertEquals(before + 2, total());
        // a transporter is removed once its discovery has ended
        for (int i = 0; i < 60 && total() > before; i++) {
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
        assertEquals(3, states.split("\"skippedCount\"").length - 1, states);
    }
}
