/*
 * Holds the reservations for one repository: a map from key to bytes plus a running total in
 * space. addSpace and removeSpace are synchronized so the total and the map change together, and a
 * duplicate key is ignored so the total counts each key once. initSpaceUsageInfo must be used to
 * create instances, since the total and map start null otherwise.
 */
package com.company.product.services.job.run.processing.service.federated.spaceStatistic;

import com.company.product.services.backup.repository.model.BackupRepository;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
public class FederatedSpaceUsageInfo {

    @Getter
    @Setter
    private BackupRepository backupRepository;

    @Getter
    @Setter
    private Long space;

    @Getter
    @Setter
    private Map<String, Long> spaceStatistics;

    public static FederatedSpaceUsageInfo initSpaceUsageInfo(BackupRepository backupRepository) {
        final FederatedSpaceUsageInfo spaceUsageInfo = new FederatedSpaceUsageInfo();
        spaceUsageInfo.setSpace(0L);
        spaceUsageInfo.setSpaceStatistics(new HashMap<>());
        spaceUsageInfo.setBackupRepository(backupRepository);

        return spaceUsageInfo;
    }

    /**
     * Adding an existing key does nothing: adding "a" with 100 twice leaves space at 100.
     */
    public synchronized void addSpace(final String key, final Long space) {
        if (spaceStatistics.containsKey(key)) {
            return;
        }
        spaceStatistics.put(key, space);
        this.space += space;
    }

    /**
     * Subtracts the stored amount for the key, not a caller-supplied one, so the total returns to
     * what it was before the add; an unknown key is a no-op.
     */
    public synchronized void removeSpace(final String key) {
        Long space = spaceStatistics.get(key);

        if (space == null) {
            return;
        }

        this.space -= space;
        spaceStatistics.remove(key);
    }

    /**
     * Not synchronized itself; the service calls it while holding its LOCK.
     */
    public boolean isEmpty() {
        return spaceStatistics.size() == 0;
    }

    @Override
    public String toString() {
        return "FederatedSpaceUsageInfo {" +
                "backupRepository='" + backupRepository.getName() + "(" + backupRepository.getId() + ")" + '\'' +
                ", space=" + space +
                ", spaceStatistics=" + spaceStatistics.toString() +
                '}';
    }
}
