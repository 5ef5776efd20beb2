/*
 * Immutable record of one savepoint's id, consumed amount and creation time, with Lombok-generated
 * constructor and getters.
 */
package com.company.product.services.savepoint.core.dto;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.joda.time.DateTime;

@RequiredArgsConstructor
@Getter
public class ConsumedSavepointInfo {

    private final long id;
    private final long consumed;
    private final DateTime created;

}
