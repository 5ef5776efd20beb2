/*
 * Creates an NFS share item through NasDiscovery, bound to the running program's kept transporter,
 * then polls the item list until the background discovery either succeeds or raises an alert. Both
 * outcomes end the wait, so a failure is reported with the item's text.
 */
package com.company.product.hypervisors.nas.discovery.facade;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The NasDiscovery jobs through the running program's router: a share behind a transporter at a loopback
 * address, which the program's emulated NAS answers.
 */
class NasDiscoveryFacadeTest {

    /** The share's item in the list. */
    private static String item(String list) {
        // The pattern matches one flat JSON object containing the share's name. It relies on the
        // item having no nested braces, and it fails the test if the share is missing.
        Matcher item = Pattern.compile("\\{[^{}]*\"name\":\"nas-share\"[^{}]*}").matcher(list);
        assertTrue(item.find(), list);
        return item.group();
    }

    @Test
    void anAddedShareIsDiscoveredInTheBackgroundThroughItsTransporter() throws Exception {
        // The credentials and mount options are empty strings, and the path points at a loopback
        // export.
        String created = RunningProgram.call("NasDiscovery", "create", "[{\"name\":\"nas-share\",\"connectionType\":\"NFS\",\"transporterId\":\""
                + RunningProgram.keptTransporter() + "\",\"path\":\"127.0.0.1:/export\",\"username\":\"\",\"password\":\"\",\"advancedMountOptions\":\"\"}]");
        assertTrue(created.contains("\"result\":"), created);
        // the discovery that the create starts either finishes (discovered once) or leaves an alert
        String item = item(RunningProgram.await("NasDiscovery", "getDiscoveryItems", "[]",
                a -> item(a).contains("\"wasDiscoveredOnce\":true") || !item(a).contains("\"alertTitle\":null")));
        assertTrue(item.contains("\"wasDiscoveredOnce\":true") && item.contains("\"state\":\"OK\"") && item.contains("\"alertTitle\":null"), item);
    }
}
