/*
 * Points to one savepoint of a backup object by vid and lists the disk vids to export from it. It
 * refers to a stored encryption password by id, and that id may be null.
 */
package com.company.product.api.services.exportbackup.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A savepoint of a backup object to export, with the disks to export and the password of an
 * encrypted savepoint.
 */
@Data
@Accessors(chain = true)
public class ExportSourceDto {

    private String boVid;
    private String spVid;
    private List<String> spDiskVids;
    private Long encryptionPasswordId;
}
