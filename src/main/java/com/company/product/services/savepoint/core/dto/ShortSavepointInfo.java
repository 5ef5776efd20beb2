/*
 * Immutable savepoint summary: identifiers, name, hardware version and uuid, and creation time;
 * Lombok builds a constructor taking all six fields in declaration order.
 */
package com.company.product.services.savepoint.core.dto;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.joda.time.DateTime;

@RequiredArgsConstructor
@Getter
public class ShortSavepointInfo {

    private final String vid;
    private final String name;
    private final String uuid;
    private final Long hwVersion;
    private final String hwUuid;
    private final DateTime created;

}
