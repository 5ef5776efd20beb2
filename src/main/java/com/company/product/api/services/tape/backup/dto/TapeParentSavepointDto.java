/*
 * Names a parent savepoint by id and date and points to the cartridge holding it, by id and by
 * name.
 */
package com.company.product.api.services.tape.backup.dto;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A savepoint that a tape savepoint depends on, with the cartridge it is on.
 */
@Data
@Accessors(chain = true)
public class TapeParentSavepointDto {

    private Long id;

    private DateTime date;

    private Long tapeCartridgeId;

    private String tapeCartridgeName;
}
