/*
 * Drives the ScanServerManagement save, list, get and remove jobs through the static call helper,
 * which sends a method name and a JSON argument array to the router and returns the answer as
 * text. The ids that save returns are carried into get and remove, so the saves must succeed
 * first.
 */
package com.company.product.services.scanserver.facade;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import static com.company.product.bootstrap.RunningProgram.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The ScanServerManagement jobs through the running program's router: two scan servers at loopback addresses are
 * added, listed, read without their password and removed.
 */
class ScanServerFacadeTest {

    @Test
    void twoScanServersAreAddedListedAndRemoved() throws Exception {
        String[] ids = new String[2];
        String[] hosts = {"127.0.0.1", "localhost"};
        for (int i = 0; i < 2; i++) {
            // The saved server's id is the number right after "result" in the answer, for example
            // "result":12 gives "12"; a save without it fails the find assertion.
            Matcher id = Pattern.compile("\"result\":(\\d+)").matcher(call("ScanServerManagement", "save", "[{\"name\":\"scan-server-" + i + "\",\"host\":\"" + hosts[i]
                    + "\",\"platform\":\"LINUX\",\"loadFactor\":2,\"credential\":{\"type\":\"PASSWORD\",\"username\":\"user\",\"password\":\"secret\"}}]"));
            assertTrue(id.find());
            ids[i] = id.group(1);
        }
        String list = call("ScanServerManagement", "list", "[null]");
        assertTrue(list.contains("\"name\":\"scan-server-0\",\"host\":\"127.0.0.1\"") && list.contains("\"name\":\"scan-server-1\",\"host\":\"localhost\""), list);
        String read = call("ScanServerManagement", "get", "[" + ids[0] + "]");
        // The password field must come back as the fixed marker text rather than as what was
        // saved, while the other fields come back as saved.
        assertTrue(read.contains("\"username\":\"user\",\"password\":\"$FAKE_PASSWORD$\"") && read.contains("\"loadFactor\":2"), read);
        for (String id : ids) {
            call("ScanServerManagement", "remove", "[" + id + "]");
        }
        // The empty, zero-total page holds only if no other scan server exists in the running
        // program once both are removed.
        assertTrue(call("ScanServerManagement", "list", "[null]").contains("\"result\":{\"data\":[],\"total\":0}"));
    }
}
