/*
 * Wraps a disk volume DTO with an optional CSV file and turns that volume into a FileIndexingTask;
 * getUuid reads from the wrapped DTO, so it fails if the constructor was given null.
 */
package com.company.product.services.indexing.core.dto;

import com.company.product.api.plugin.features.indexing.model.FileIndexingTask;

import java.io.File;

import lombok.Data;

/**
 *
 * The disk volume and its related CSV data for index
 *
 */
@Data
public class FileIndexingVolumeIndex {

    private FileIndexingDiskVolumeInfoDto diskVolume;

    private File csvFile;

    public FileIndexingVolumeIndex(FileIndexingDiskVolumeInfoDto dto) {
        this.diskVolume = dto;
    }

    public String getUuid() {
        return diskVolume.getUuid();
    }

    public FileIndexingDiskVolumeInfoDto getDiskVolume() {
        return diskVolume;
    }

    public File getCsvFile() {
        return csvFile;
    }

    public void setCsvFile(File csvFile) {
        this.csvFile = csvFile;
    }

    public FileIndexingTask createFileIndexingTask() {
        // The drive label, not the drive letter, becomes the task path, passed with the volume
        // UUID and its skipped folders list.
        String path = diskVolume.getDriveLabel();
        return new FileIndexingTask(diskVolume.getUuid(), path, diskVolume.getSkippedFolders());
    }
}
