/*
 * Result pair of a device listing, built in one call through the Lombok all-args constructor in
 * field order: drives first, then changers.
 */
package com.company.product.services.tape.core.call;

import com.company.product.services.tape.core.dto.PhysicalTapeLibraryChangerInfoDto;
import com.company.product.services.tape.core.dto.PhysicalTapeStandaloneDriveInfoDto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The standalone drives and library changers that a transporter sees.
 */
@Getter
@AllArgsConstructor
public class ListPhysicalTapeDevicesInfoResponse {

    private final List<PhysicalTapeStandaloneDriveInfoDto> drives;

    /**
     * Library drives are reached through each changer's own drive list.
     */
    private final List<PhysicalTapeLibraryChangerInfoDto> changers;
}
