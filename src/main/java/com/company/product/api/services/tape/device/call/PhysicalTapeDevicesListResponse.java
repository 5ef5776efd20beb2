/*
 * Returns standalone drives and library changers as separate lists; a library's drives use
 * PhysicalTapeLibraryDriveDto, so they come nested in each changer and never in the drives list.
 */
package com.company.product.api.services.tape.device.call;

import com.company.product.api.services.tape.device.library.dto.PhysicalTapeLibraryChangerDto;
import com.company.product.api.services.tape.device.standalonedrive.dto.PhysicalTapeStandaloneDriveDto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The tape drives and library changers that a transporter sees.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PhysicalTapeDevicesListResponse {

    private List<PhysicalTapeStandaloneDriveDto> drives;

    private List<PhysicalTapeLibraryChangerDto> changers;
}
