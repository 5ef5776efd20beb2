/*
 * Outcome of a prepare call, created only through the static factories because both constructors
 * are private. A success carries disk volume info, and a failure carries a reason.
 */
package com.company.product.services.indexing.core.call;

import com.company.product.services.indexing.core.dto.FileIndexingDiskVolumeInfoDto;

import java.util.List;

import lombok.Getter;

@Getter
public class PrepareResponse {

    private final boolean failed;

    /**
     * Stays null on a success.
     */
    private String reason;

    /**
     * Stays null on a failure.
     */
    private List<FileIndexingDiskVolumeInfoDto> diskVolumeInfo;

    private PrepareResponse(boolean failed, List<FileIndexingDiskVolumeInfoDto> diskVolumeInfo) {
        this.failed = failed;
        this.diskVolumeInfo = diskVolumeInfo;
    }

    private PrepareResponse(boolean failed, String reason) {
        this.failed = failed;
        this.reason = reason;
    }

    public static PrepareResponse failed(String reason) {
        return new PrepareResponse(true, reason);
    }

    public static PrepareResponse failed(Exception ex) {
        // Uses the cause's localized message when present, otherwise ex.getMessage(), which can be
        // null; ex itself must not be null.
        String errorReason = (null != ex.getCause() && null != ex.getCause().getLocalizedMessage()) ? ex.getCause().getLocalizedMessage() : ex.getMessage();
        return new PrepareResponse(true, errorReason);
    }

    public static PrepareResponse success(List<FileIndexingDiskVolumeInfoDto> diskVolumeInfo) {
        return new PrepareResponse(false, diskVolumeInfo);
    }

}
