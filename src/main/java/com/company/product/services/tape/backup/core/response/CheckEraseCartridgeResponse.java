/*
 * Immutable result built through the Lombok all-args constructor in field order, canErase then
 * blockingJobs; no setters exist, so both references stay fixed after construction.
 */
package com.company.product.services.tape.backup.core.response;

import com.company.product.services.job.management.core.model.Job;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Whether a tape cartridge may be erased, and the jobs whose backups on it keep it from being
 * erased.
 */
@Getter
@AllArgsConstructor
public class CheckEraseCartridgeResponse {

    private final boolean canErase;

    private final List<Job> blockingJobs;
}
