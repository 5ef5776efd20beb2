/*
 * Describes one tape savepoint for a report, keeping the raw date next to a preformatted date
 * string; chained setters return the object.
 */
package com.company.product.services.tape.cartridge.core.operations.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Accessors(chain = true)
@Getter
@Setter
public class ReportTapeSavepointDto {

	private String name;
	private DateTime date;
	private String formattedDate;
	private String type;
	private String size;
	private String expirationDate;
	private Long backupObjectId;
	
}
