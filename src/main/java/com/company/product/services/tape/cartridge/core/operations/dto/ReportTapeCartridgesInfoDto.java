/*
 * Holds tape cartridge report data: one header plus a list of per-cartridge entries. Each entry
 * carries display strings, three status flags, and its own savepoint and event lists. Lombok's
 * chained setters return the object, so setter calls can be strung together.
 */
package com.company.product.services.tape.cartridge.core.operations.dto;

import com.company.product.services.reporting.core.dto.EventDto;
import com.company.product.services.reporting.core.dto.HeaderInfoDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * DTO data structure for report Tape Cartridges info.
 *
 */
@Accessors(chain = true)
@Getter
@Setter
public class ReportTapeCartridgesInfoDto {

	private HeaderInfoDto headerInfo;
	
	private List<ReportTapeCartridgeInfoDto> tapes;
	
	@Accessors(chain = true)
    @Getter
    @Setter
    public static class ReportTapeCartridgeInfoDto{
    
    	private String uuid;
		private String name;
		private String barCode;
		private String label;
		private String location;
		
		private String mediaPool;
		private String lastWritten;
		private String contents;
		private String capacity;
		
		/**
		 * The three flags are separate booleans, and nothing here stops more than one from being
		 * set.
		 */
		private boolean isOffline;
		private boolean isError;
		private boolean isWarning;
		
		private List<ReportTapeSavepointDto> savepoints;
		private List<EventDto> events;
		
	}
	
}
