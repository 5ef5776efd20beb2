/*
 * Keeps an in-memory reservation of repository space for job runs that are under way, so that a
 * free-space query can subtract space already promised to other runs. addSpaceForJobRun and
 * removeSpaceForJobRun build a key from the runner, source item and repository identifiers, then
 * add or drop that key's estimate in the repository's FederatedSpaceUsageInfo, held in a static
 * map shared by all instances. getFreeSpace subtracts the reserved total from the repository's
 * reported free space. calculateRequireSpace produces the estimate, in bytes, by the runtime type
 * of the source item. Each add, remove and free-space query logs the whole map.
 */
package com.company.product.services.job.run.processing.service.federated.spaceStatistic;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365Group;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class FederatedRepositorySpaceUsageStatisticService {

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    protected GenericResolver gr;

    /**
     * Held around the get-then-put and remove-when-empty sequences on the map, so two threads
     * cannot both create an entry for the same repository, and an entry cannot be removed while
     * another thread is adding to it.
     */
    private final Object LOCK = new Object();

    /**
     * Repository id to its reservations; static, so every instance of the service sees the same
     * totals. An entry is created on the first reservation for a repository and removed when its
     * last key is released.
     */
    private final static ConcurrentMap<Long, FederatedSpaceUsageInfo> spaceStatistics = new ConcurrentHashMap<>();

    /**
     * Reserves estimateSpace bytes on the repository for this runner and item. A second call with
     * the same runner, item and repository is ignored by FederatedSpaceUsageInfo.addSpace, so the
     * first estimate stays until it is removed.
     */
    public void addSpaceForJobRun(String sourceRunnerName,
                                  Identifiable sourceRunner,
                                  Identifiable sourceItem,
                                  BackupRepository backupRepository,
                                  Long estimateSpace) {
        alerter.l7info("services.jobrunner.jo.action.repository.space.statistic.add", backupRepository.getName(), sourceRunnerName, sourceItem.getName(), estimateSpace);

        final String key = generateSpaceKey(sourceRunner, sourceItem, backupRepository);
        addSpaceStatistic(backupRepository, estimateSpace, key);
        printSpaceStatistic();
    }

    /**
     * Releases the reservation made by addSpaceForJobRun; the same three identities must be passed
     * so the generated key matches. An unknown key changes nothing.
     */
    public void removeSpaceForJobRun(String sourceRunnerName,
                                     Identifiable sourceRunner,
                                     Identifiable sourceItem,
                                     BackupRepository backupRepository) {
        alerter.l7info("services.jobrunner.jo.action.repository.space.statistic.remove", backupRepository.getName(), sourceRunnerName, sourceItem.getName());

        final String key = generateSpaceKey(sourceRunner, sourceItem, backupRepository);
        removeSpaceStatistic(backupRepository, key);
        printSpaceStatistic();
    }

    /**
     * Estimates bytes a run will need. A Savepoint uses its consumed size and ignores
     * targetBackupObject; other supported types with a target backup use that backup's savepoints;
     * without one, a virtual machine uses its allocated or capacity size, a NAS share reserves 0,
     * and the Office 365 types use capacity. Any other type throws FeatureNotSupportedException.
     */
    public Long calculateRequireSpace(Identifiable sourceItem,
                                      BackupObject targetBackupObject,
                                      boolean isFullBackup) throws Exception {

        final Long requiredSpace;
        if (sourceItem instanceof Savepoint) {
            requiredSpace = calculateSpaceBySavepoint((Savepoint) sourceItem);
        } else if (sourceItem instanceof VirtualMachine) {
            if (targetBackupObject == null) {
                requiredSpace = calculateSpaceByMachine((VirtualMachine) sourceItem);
            } else {
                requiredSpace = calculateSpaceByTargetBackup(targetBackupObject, isFullBackup);
            }
        } else if (sourceItem instanceof NasFileShare) {
            if (targetBackupObject == null) {
                requiredSpace = 0L;
            } else {
                requiredSpace = calculateSpaceByTargetBackup(targetBackupObject, isFullBackup);
            }
        } else if (sourceItem instanceof ExchangeMailbox) {
            if (targetBackupObject == null) {
                // Kilobytes to bytes; a mailbox of 2048 KB gives 2,097,152 bytes.
                requiredSpace = ((ExchangeMailbox) sourceItem).getCapacityKb() * 1024L;
            } else {
                requiredSpace = calculateSpaceByTargetBackup(targetBackupObject, isFullBackup);
            }
        } else if (sourceItem instanceof OneDrive) {
            if (targetBackupObject == null) {
                requiredSpace = ((OneDrive) sourceItem).getCapacityKb() * 1024L;
            } else {
                requiredSpace = calculateSpaceByTargetBackup(targetBackupObject, isFullBackup);
            }
        } else if (sourceItem instanceof SharePoint) {
            if (targetBackupObject == null) {
                requiredSpace = ((SharePoint) sourceItem).getCapacityKb() * 1024L;
            } else {
                requiredSpace = calculateSpaceByTargetBackup(targetBackupObject, isFullBackup);
            }
        } else if (sourceItem instanceof Team) {
            if (targetBackupObject == null) {
                requiredSpace = ((Team) sourceItem).getCapacityKb() * 1024L;
            } else {
                requiredSpace = calculateSpaceByTargetBackup(targetBackupObject, isFullBackup);
            }
        } else if (sourceItem instanceof Office365Group) {
            if (targetBackupObject == null) {
                requiredSpace = ((Office365Group) sourceItem).getCapacityKb() * 1024L;
            } else {
                requiredSpace = calculateSpaceByTargetBackup(targetBackupObject, isFullBackup);
            }
        } else {
            throw new FeatureNotSupportedException();
        }

        return requiredSpace;
    }

    /**
     * Can return a negative value when reservations exceed the reported free space; missing stats
     * or free space count as 0, so any reservation then makes the result negative. Example: free
     * 10,000 with 12,000 reserved gives -2,000.
     */
    public Long getFreeSpace(BackupRepository br) {
        final long currentFreeSpaceByte = br.getStats() != null && br.getStats().getFreeSpace() != null ?
                br.getStats().getFreeSpace() : 0L;

        final long spaceStatistic = getSpaceStatistic(br);
        printSpaceStatistic();

        return currentFreeSpaceByte - spaceStatistic;
    }

    /**
     * Returns 0 when the repository has no reservations.
     */
    public Long getSpaceStatistic(BackupRepository backupRepository) {
        synchronized (LOCK) {
            FederatedSpaceUsageInfo spaceUsageInfo = spaceStatistics.get(backupRepository.getId());
            if (spaceUsageInfo != null) {
                return spaceUsageInfo.getSpace();
            }
        }

        return 0L;
    }

    /**
     * Dropping the emptied entry means a later add starts from a fresh FederatedSpaceUsageInfo
     * with a zero total.
     */
    private void removeSpaceStatistic(BackupRepository backupRepository, String key) {
        synchronized (LOCK) {
            FederatedSpaceUsageInfo spaceUsageInfo = spaceStatistics.get(backupRepository.getId());
            if (spaceUsageInfo != null) {
                spaceUsageInfo.removeSpace(key);
                if (spaceUsageInfo.isEmpty()) {
                    spaceStatistics.remove(backupRepository.getId());
                }
            }
        }
    }

    private void addSpaceStatistic(BackupRepository backupRepository, Long space, String key) {
        synchronized (LOCK) {
            FederatedSpaceUsageInfo spaceUsageInfo = spaceStatistics.get(backupRepository.getId());
            if (spaceUsageInfo == null) {
                spaceUsageInfo = FederatedSpaceUsageInfo.initSpaceUsageInfo(backupRepository);
                spaceStatistics.put(backupRepository.getId(), spaceUsageInfo);
            }

            spaceUsageInfo.addSpace(key, space);
        }
    }

    /**
     * If the savepoints from the end back to the latest full one hold one of the wanted type, its
     * consumed size plus 10% is used: 1000 becomes 1100. Otherwise 10% of the last savepoint's
     * consumed size: 1000 becomes 100. The cast truncates the fraction. The fallback expects
     * getLastSavepoint to return a savepoint.
     */
    private Long calculateSpaceByTargetBackup(BackupObject backupObject, boolean fullBackup) {
        Savepoint lastSavepointByType = getLastSavePointInTheLastChain(backupObject.getSavepoints(),
                fullBackup ? Savepoint.TYPE.FULL : Savepoint.TYPE.INCREMENTAL);

        if (lastSavepointByType != null) {
            return (long) (lastSavepointByType.getConsumed() * 1.1);
        } else {
            Savepoint lastSavepoint = backupObject.getLastSavepoint();
            return (long) (lastSavepoint.getConsumed() * 0.1);
        }
    }

    /**
     * Copies the values first and logs them as one "{a, b}" string; the copy is taken without
     * LOCK.
     */
    private void printSpaceStatistic() {
        List<FederatedSpaceUsageInfo> statistics = new ArrayList<>(spaceStatistics.values());

        alerter.l7info(
                "services.jobrunner.jo.action.repository.space.statistic.info",
                statistics
                        .stream()
                        .filter(Objects::nonNull)
                        .map(FederatedSpaceUsageInfo::toString)
                        .collect(Collectors.joining(", ", "{", "}")));
    }

    private Long calculateSpaceBySavepoint(Savepoint savepoint) {
        return savepoint.getConsumed();
    }

    /**
     * Reads the machine inside gr.readAndReturn after reattaching it, so its sizes come from the
     * attached copy. Allocated KB is used unless it equals NO_DATA, then capacity KB; null becomes
     * 0, and the result is in bytes. Example: allocated NO_DATA, capacity 4096 gives 4,194,304.
     */
    private Long calculateSpaceByMachine(VirtualMachine vm) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {

                final VirtualMachine localVm = gr.reattach(vm);

                Long size = localVm.getAllocatedKb();
                if (size == CommonConstants.NO_DATA) {
                    size = localVm.getCapacityKb();
                }

                if (size == null) {
                    size = 0L;
                }

                size = size * 1024L;

                return (T) size;
            }
        });
    }

    /**
     * Scans from the end and returns the first savepoint of the requested type, stopping at the
     * first FULL that does not match. For INCREMENTAL, [F, I, I, F, I] returns the last I, while
     * [F, I, F] stops at the final F and returns null. For FULL, the last FULL in the list is
     * returned.
     */
    private Savepoint getLastSavePointInTheLastChain(List<Savepoint> savepointList, Savepoint.TYPE type) {
        int size = savepointList.size();
        for (int i = size - 1; i >= 0; i--) {
            Savepoint savepoint = savepointList.get(i);
            if (savepoint.getType() == type) {
                return savepoint;
            } else if (Savepoint.TYPE.FULL.equals(savepoint.getType())) {
                break;
            }
        }
        return null;
    }

    /**
     * Key in the form runnerVid_itemVid_repositoryVid; the repository part keeps keys for one
     * runner and item distinct across repositories.
     */
    private String generateSpaceKey(Identifiable sourceRunner, Identifiable sourceItem, BackupRepository backupRepository) {
        return String.format("%s_%s_%s", InventoryTypeService.toVid(sourceRunner),
                InventoryTypeService.toVid(sourceItem),
                InventoryTypeService.toVid(backupRepository));
    }
}
