/*
 * Asks the STPreLoadManagement time zone list through RunningProgram.call and checks one entry in
 * it.
 */
package com.company.product.services.msp.standalone.facade;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The STPreLoadManagement jobs through the running program's router.
 */
class STPreLoadFacadeTest {

    @Test
    void theTimeZonesAreListedWithTheirNames() throws Exception {
        String zones = RunningProgram.call("STPreLoadManagement", "getRawTimezoneList", "[]");
        // The list comes back as JSON text inside the answer, so its quotes, line break and
        // indentation appear escaped. The entry pairs the zone id as value with a name that
        // carries the zone's UTC offset.
        assertTrue(zones.contains("\\\"value\\\": \\\"America/Los_Angeles\\\",\\n    \\\"name\\\": \\\"(UTC-08:00) Pacific Time (America/Los_Angeles)\\\""), zones);
    }
}
