/*
 * Holds the sources, format and share path of an NFS export. Lombok generates getters and setters
 * that return this for chaining.
 */
package com.company.product.services.exportbackup.core.events.dto;

import com.company.product.services.exportbackup.ExportBackupConstants;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The details of an export to an NFS share, as saved with the export activity and shown in its events.
 */
@Getter
@Setter
@Accessors(chain = true)
public class NfsExportJsonDto {

    private List<ExportSourceJsonDto> sources;
    private ExportBackupConstants.FORMAT format;
    private String path;
}
