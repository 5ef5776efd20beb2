/*
 * Exports sources to a server path. Its nested FORMAT offers only VMDK and is a separate type from
 * the CIFS and NFS enums.
 */
package com.company.product.api.services.exportbackup.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Exports savepoints to a folder of the server.
 */
@Data
@Accessors(chain = true)
public class ExportToLocalRequestDto {

    private List<ExportSourceDto> exportSources;
    private FORMAT format;
    private String path;

    public enum FORMAT {
        VMDK
    }
}
