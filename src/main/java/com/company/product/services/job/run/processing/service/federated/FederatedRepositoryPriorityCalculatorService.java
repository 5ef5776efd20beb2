/*
 * Scores federated repository members for one priority type and returns a map from repository id
 * to points, where higher is better. The selector calls calculatePriority once per type and keeps
 * only the candidates holding the top score. Backup chain gives 1 to members holding a savepoint
 * of the backup object, concurrent task gives the free task slots, space gives the free bytes, and
 * default gives minus the id.
 */
package com.company.product.services.job.run.processing.service.federated;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.job.run.processing.service.federated.spaceStatistic.FederatedRepositorySpaceUsageStatisticService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.loadBalancing.TransporterLoadManagerService;
import com.company.product.services.transporter.loadBalancing.dto.TransporterLoad;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FederatedRepositoryPriorityCalculatorService {

    @Autowired
    private FederatedRepositorySpaceUsageStatisticService federatedRepositorySpaceUsageStatisticService;

    @Autowired
    private TransporterLoadManagerService transporterLoadManagerService;

    /**
     * Kinds of priority score; the selector applies them in its own fixed order.
     */
    public enum POINT_PRIORITY_TYPE {
        BACKUP_CHAIN,
        CONCURRENT_TASK,
        SPACE,
        DEFAULT
    }

    /**
     * Dispatches on the type. Every pass reads the candidates from the request, and only
     * BACKUP_CHAIN also reads its backup object. The default branch is reached only by a constant
     * that has no case here.
     */
    public Map<Long, Long> calculatePriority(POINT_PRIORITY_TYPE priorityType, PriorityCalculatorRequest request) {
        switch(priorityType) {
            case BACKUP_CHAIN: return calculateBackupChainPriority(request.getBackupObject(), request.getCandidates());
            case CONCURRENT_TASK: return calculateConcurrentTaskPriority(request.getCandidates());
            case SPACE: return calculateSpacePriority(request.getCandidates());
            case DEFAULT: return calculateDefaultPriority(request.getCandidates());
            default:
                throw new FeatureNotSupportedException();
        }
    }

    private Map<Long, Long> calculateConcurrentTaskPriority(Map<Long, BackupRepository> candidates) {
        Map<Long, Long> concurrentTaskMap = new HashMap<>();

        for (Map.Entry<Long, BackupRepository> entry : candidates.entrySet()) {
            BackupRepository br = entry.getValue();
            Long availableTask = getAvailableTaskCount(br);

            concurrentTaskMap.put(br.getId(), availableTask);
        }

        return concurrentTaskMap;
    }

    private Map<Long, Long> calculateBackupChainPriority(BackupObject backupObject, Map<Long, BackupRepository> candidates) {
        Map<Long, Long> chainMap = new HashMap<>();

        // With no backup object the map stays empty, and the selector treats that as no filtering
        // for this pass.
        if (backupObject == null) {
            return chainMap;
        }

        List<Savepoint> savepoints = backupObject.getSavepoints();
        // distinct drops repeated ids, since many savepoints can sit in the same repository, and
        // being in the list is all that earns the point.
        List<Long> actualRepositoryIds = savepoints.stream().map(Savepoint::getActualRepositoryId).distinct().collect(Collectors.toList());

        for (Map.Entry<Long, BackupRepository> entry : candidates.entrySet()) {
            BackupRepository br = entry.getValue();

            // Points are only 0 or 1, so this pass separates holders of the chain from the rest;
            // if no candidate holds it, all score 0 and all are kept.
            long point = 0;
            if (actualRepositoryIds.contains(br.getId())) {
                point = 1;
            }
            chainMap.put(br.getId(), point);
        }

        return chainMap;
    }

    private Map<Long, Long> calculateSpacePriority(Map<Long, BackupRepository> candidates) {
        Map<Long, Long> freeSpaceMap = new HashMap<>();

        for (Map.Entry<Long, BackupRepository> entry : candidates.entrySet()) {
            BackupRepository br = entry.getValue();
            Long freeSpace = getFreeSpace(br);

            freeSpaceMap.put(br.getId(), freeSpace);
        }

        return freeSpaceMap;
    }

    private Map<Long, Long> calculateDefaultPriority(Map<Long, BackupRepository> candidates) {
        final Map<Long, Long> defaultPriorityMap = new HashMap<>();

        for (Map.Entry<Long, BackupRepository> entry : candidates.entrySet()) {
            BackupRepository br = entry.getValue();
            long priority = br.getId();

            // Negating the id makes the lowest id the highest score; e.g. ids 3 and 7 score -3 and
            // -7, so 3 is kept.
            defaultPriorityMap.put(priority, (-1) * priority);
        }

        return defaultPriorityMap;
    }

    private Long getFreeSpace(BackupRepository br) {
        return federatedRepositorySpaceUsageStatisticService.getFreeSpace(br);
    }

    /**
     * Load is summed on the desired transporter host, but capacity comes from the current host's
     * load factor. A missing summary counts as 0 load and a missing factor as 0 capacity. E.g.
     * factor 10 and load 4 give 6, and a host loaded past its factor scores below 0.
     */
    private Long getAvailableTaskCount(BackupRepository br) {
        TransporterHost th = br.getTransporterHostDesired();
        TransporterLoad transporterLoad = transporterLoadManagerService.getSummary(th);
        long totalLoaded = transporterLoad != null ? transporterLoad.getTotalLoad() : 0;
        long capacityLoad = br.getTransporterHost().getLoadFactor() != null ? br.getTransporterHost().getLoadFactor() : 0;

        return capacityLoad - totalLoaded;
    }

}
