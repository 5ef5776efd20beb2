/*
 * Gathers, while a job summary is built, the storage vids and the source, target and proxy
 * transporter ids that were used. It also holds the group mode, client time zone and "now" given
 * at construction. Callers add entries through the account methods, and the sets drop repeats.
 */
package com.company.product.services.job.summary.facade.util;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.utils.CommonUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Getter
public class SummaryContext {

    /**
     * Recorded in place of a null transporter id, so all null ids count as one entry.
     */
    public static final long AUTO_TRANSPORTER_ID = 0;

    private final boolean groupMode;
    private final DateTimeZone clientZone;
    private final Set<String> usedStorages;
    private final Set<Long> usedSourceTransporters;
    private final Set<Long> usedTargetTransporters;
    private final Set<Long> usedProxyTransporters;
    private final DateTime now;
    /**
     * Caches each repository's transporter id so the host is read once per repository. A null id
     * is stored but looks like a miss, so it is worked out again on the next call.
     */
    private Map<Long, Long> backupRepositoryIdToTransporterId;

    public SummaryContext(boolean groupMode, DateTimeZone clientZone, DateTime now) {
        this.groupMode = groupMode;
        this.clientZone = clientZone;
        this.now = now;
        this.usedSourceTransporters = new HashSet<>(2);
        this.usedTargetTransporters = new HashSet<>(2);
        this.usedProxyTransporters = new HashSet<>(0);
        this.usedStorages = new HashSet<>(2);
        this.backupRepositoryIdToTransporterId = new HashMap<>();
    }

    /**
     * Null vids are ignored.
     */
    public void accountStorage(@N String vid) {
        if (vid == null) {
            return;
        }
        getUsedStorages().add(vid);
    }

    public void accountTransporter(@N Long id, boolean isSource) {
        Set<Long> targetSet = isSource ? getUsedSourceTransporters() : getUsedTargetTransporters();
        targetSet.add(id == null ? AUTO_TRANSPORTER_ID : id);
    }

    public void accountTransporterFromBackupRepository(BackupRepository backupRepository, boolean isSource) {
        Long id = backupRepositoryIdToTransporterId.get(backupRepository.getId());
        if (id == null) {
            id = CommonUtils.getId(backupRepository.getTransporterHost());
            backupRepositoryIdToTransporterId.put(backupRepository.getId(), id);
        }
        accountTransporter(id, isSource);
    }

    /**
     * Unlike accountTransporter, a null id is stored as null and not as AUTO_TRANSPORTER_ID.
     */
    public void accountProxyTransporter(Long id) {
        usedProxyTransporters.add(id);
    }
}
