/*
 * Immutable input built through the Lombok all-args constructor in field order: the Joda-Time
 * client zone, then the cartridge ids.
 */
package com.company.product.services.tape.cartridge.core.call;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.joda.time.DateTimeZone;

/**
 * Makes the report of the tape cartridges with the given ids, with dates in the client's zone.
 */
@Getter
@AllArgsConstructor
public class CreateTapeCartridgesReportRequest {

    private final DateTimeZone clientZone;

    private final Long[] ids;
}
