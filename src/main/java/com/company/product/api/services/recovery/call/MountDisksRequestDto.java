/*
 * Passed to DiskMountRecoveryManagement.mountDisks, with the agent session id and the disk mount
 * session id.
 */
package com.company.product.api.services.recovery.call;

import com.company.product.api.services.scanserver.dto.MalwareDetectionDto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Mounts the selected disks of a disk mount session on the machine of an agent session,
 * optionally after a malware scan.
 */
@Data
@Accessors(chain = true)
public class MountDisksRequestDto {

    private String agentSession;

    private String diskMountSession;

    private String[] selectedDisks;

    private MalwareDetectionDto malwareDetectionDto;

    /**
     * Set when the malware scan failed.
     */
    private String malwareDetectionFailedReason;

    /**
     * async is the only field with an initializer, so a new request is asynchronous unless
     * setAsync(false) is called; the other booleans start as false.
     */
    private boolean async = true;

    private boolean skipNotify;

    private boolean skipHandleResponse;

    private boolean checkAllPartitionsMounted;
}
