/*
 * Targets an NFS path in the same way as the local request, carries no credential, and has its own
 * FORMAT enum that also holds only VMDK.
 */
package com.company.product.api.services.exportbackup.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Exports savepoints to an NFS share.
 */
@Data
@Accessors(chain = true)
public class ExportToNfsRequestDto {

    private List<ExportSourceDto> exportSources;
    private FORMAT format;
    private String path;

    public enum FORMAT {
        VMDK
    }
}
