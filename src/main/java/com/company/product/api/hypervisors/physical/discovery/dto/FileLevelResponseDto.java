/*
 * Result of getFolders: folder items, a mount point, an error message and an exist flag.
 */
package com.company.product.api.hypervisors.physical.discovery.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class FileLevelResponseDto {

    private String errorMessage;

    /**
     * Primitive, so it reads false unless set; the getter is isExist.
     */
    private boolean exist;

    private List<FileLevelItemDto> items;

    private String mountedOn;
}
