/*
 * Reads the file index tables through HQL for the global file search. The savepoint query and the
 * volume count share one from clause, which joins each file indexing savepoint to its savepoint,
 * backup and repository. They also share one builder of extra conditions, so both see the same set
 * of indexes. appendConditions writes the clauses and returns a Conditions holding their values,
 * which must be bound to the query built from that same text. Detail lookups go back to the backup
 * and repository by uuid.
 */
package com.company.product.services.globalsearch.facade.filesystem;

import com.company.product.api.services.globalsearch.dto.filesystem.FileSystemInfoDetailDto;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.globalsearch.facade.filesystem.dto.FileIndexingDriveInfoDto;
import com.company.product.services.globalsearch.facade.filesystem.dto.FileIndexingSavepointDto;
import com.company.product.services.globalsearch.facade.filesystem.dto.FileIndexingSearchParamDto;
import com.company.product.services.indexing.core.model.FileIndexingSavepoint;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Finds the file indexes a search goes through: the file indexing savepoints of existing savepoints
 * of known backups in known repositories, created within the search's dates and of the backups it
 * names, newest first, and the disk volumes each index lists.
 */
@Repository
public class GlobalSearchFileSystemDao {

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Inner joins by id and uuid, so an index whose savepoint, backup or repository row no longer
     * exists drops out of every search. The text ends inside a where clause so conditions can be
     * appended with and.
     */
    private static final String SEARCHED_SAVEPOINTS =
            " from FileIndexingSavepoint fs, Savepoint sp, BackupObject bo, BackupRepository br"
            + " where sp.id = fs.savepointId and bo.uuid = fs.backupObjectUuid and br.uuid = fs.backupRepositoryUuid";

    @Transactional(readOnly = true)
    public int getCountDiskVolumeInfoForSearch(FileIndexingSearchParamDto searchParamDto) {
        // The conditions are added inside the subselect, before its closing parenthesis, so they
        // narrow the savepoints whose volumes are counted rather than the volumes.
        StringBuilder hql = new StringBuilder("select count(v.id) from FileIndexingDiskVolumeInfo v where v.fileIndexingSavepoint.id in (select fs.id")
                .append(SEARCHED_SAVEPOINTS);
        Conditions conditions = appendConditions(hql, searchParamDto);
        hql.append(")");
        Query<?> query = sessionFactory.getCurrentSession().createQuery(hql.toString());
        conditions.apply(query);
        Object count = query.uniqueResult();
        // An absent count counts as zero; the Number cast accepts whichever integral type the
        // query returns.
        return count == null ? 0 : ((Number) count).intValue();
    }

    @Transactional(readOnly = true)
    public List<FileIndexingSavepointDto> getFileIndexingSavepoints(FileIndexingSearchParamDto searchParamDto) {
        StringBuilder hql = new StringBuilder("select fs.id, fs.created, fs.uuid, bo.id, br.id, fs.backupRepositoryUuid, fs.backupObjectUuid, fs.savepointId")
                .append(SEARCHED_SAVEPOINTS);
        Conditions conditions = appendConditions(hql, searchParamDto);
        // Newest first; the id breaks ties between indexes created at the same moment, so the
        // order is the same from call to call.
        hql.append(" order by fs.created desc, fs.id desc");
        Query<?> query = sessionFactory.getCurrentSession().createQuery(hql.toString());
        conditions.apply(query);

        List<FileIndexingSavepointDto> result = new ArrayList<>();
        for (Object row : query.list()) {
            // Column positions follow the select list above: index id, created, index uuid, backup
            // id, repository id, repository uuid, backup uuid, savepoint id. Changing one side
            // means changing the other.
            Object[] columns = (Object[]) row;
            // A missing creation time becomes 0 millis; the id columns are unboxed and so must not
            // be null.
            result.add(new FileIndexingSavepointDto()
                    .setFileIndexingSavepointId(((Number) columns[0]).longValue())
                    .setFileIndexingSavepointCreated(columns[1] != null ? ((DateTime) columns[1]).getMillis() : 0L)
                    .setIndexUuid((String) columns[2])
                    .setBackupObjectId(((Number) columns[3]).longValue())
                    .setBackupRepositoryId(((Number) columns[4]).longValue())
                    .setBackupRepositoryUuid((String) columns[5])
                    .setBackupObjectUuid((String) columns[6])
                    .setSavepointId(((Number) columns[7]).longValue()));
        }
        return result;
    }

    @Transactional(readOnly = true)
    public List<FileIndexingDriveInfoDto> getDiskVolumesByFileIndexingSavepointId(long fileIndexingSavepointId) {
        // One index's volumes in id order; the columns map to disk id, disk uuid, drive label,
        // drive letter and drive uuid, in that order.
        List<?> rows = sessionFactory.getCurrentSession()
                .createQuery("select v.id, v.uuid, v.driveLabel, v.driveLetter, v.driveUuid from FileIndexingDiskVolumeInfo v"
                        + " where v.fileIndexingSavepoint.id = :id order by v.id")
                .setParameter("id", fileIndexingSavepointId)
                .list();
        List<FileIndexingDriveInfoDto> result = new ArrayList<>();
        for (Object row : rows) {
            Object[] columns = (Object[]) row;
            result.add(new FileIndexingDriveInfoDto()
                    .setDiskId(((Number) columns[0]).longValue())
                    .setDiskUuid((String) columns[1])
                    .setDriveLabel((String) columns[2])
                    .setDriveLetter((String) columns[3])
                    .setDriveUuid((String) columns[4]));
        }
        return result;
    }

    /**
     * Where a found file is kept; an index whose backup or repository is gone gives null.
     */
    @Transactional(readOnly = true)
    public FileSystemInfoDetailDto getDetailById(Long fileIndexingSavepointId) {
        // Session.get gives null for an unknown id, which is returned as is.
        FileIndexingSavepoint fileIndexingSavepoint = sessionFactory.getCurrentSession().get(FileIndexingSavepoint.class, fileIndexingSavepointId);
        if (fileIndexingSavepoint == null) {
            return null;
        }
        // setMaxResults(1) keeps uniqueResult from throwing when several rows share the uuid; the
        // first row returned is used.
        BackupObject backupObject = (BackupObject) sessionFactory.getCurrentSession()
                .createQuery("from BackupObject bo where bo.uuid = :uuid")
                .setParameter("uuid", fileIndexingSavepoint.getBackupObjectUuid())
                .setMaxResults(1)
                .uniqueResult();
        BackupRepository repository = (BackupRepository) sessionFactory.getCurrentSession()
                .createQuery("from BackupRepository br where br.uuid = :uuid")
                .setParameter("uuid", fileIndexingSavepoint.getBackupRepositoryUuid())
                .setMaxResults(1)
                .uniqueResult();
        // Both the backup and the repository must still exist to say where the file is kept.
        if (backupObject == null || repository == null) {
            return null;
        }
        // The repository counts as attached only when it has state info whose attached flag is
        // TRUE; a missing state or flag reads as detached.
        return new FileSystemInfoDetailDto()
                .setJobName(fileIndexingSavepoint.getJobName())
                .setJobId(fileIndexingSavepoint.getJobId())
                .setBackupObjectId(backupObject.getId())
                .setBackupObjectName(backupObject.getName())
                .setSavepointId(fileIndexingSavepoint.getSavepointId())
                .setTargetStorageVid(InventoryTypeService.toVid((Identifiable) repository))
                .setBackupRepositoryName(repository.getName())
                .setBackupRepositoryAccessible(repository.isAccessible())
                .setBackupRepositoryAttached(repository.getStateInfo() != null && Boolean.TRUE.equals(repository.getStateInfo().getAttached()));
    }

    /**
     * Adds the search's dates and backups to the where clause. A backup is named by its id or by
     * its uuid.
     */
    private Conditions appendConditions(StringBuilder hql, FileIndexingSearchParamDto searchParamDto) {
        // Each clause is appended together with its value in Conditions, so the text and the
        // bindings stay in step; a parameter is bound only if its clause exists.
        Conditions conditions = new Conditions();
        if (searchParamDto.getFromDate() != null) {
            hql.append(" and fs.created >= :fromDate");
            conditions.fromDate = searchParamDto.getFromDate();
        }
        if (searchParamDto.getToDate() != null) {
            hql.append(" and fs.created <= :toDate");
            conditions.toDate = searchParamDto.getToDate();
        }
        List<String> backupIds = searchParamDto.getBackupObjectIds();
        if (backupIds != null && !backupIds.isEmpty()) {
            for (String backupId : backupIds) {
                // Digit-only entries are taken as backup ids and anything else as uuids; null
                // entries are dropped. A digit string beyond the long range makes Long.valueOf
                // throw NumberFormatException.
                if (NumberUtils.isDigits(backupId)) {
                    conditions.ids.add(Long.valueOf(backupId));
                } else if (backupId != null) {
                    conditions.uuids.add(backupId);
                }
            }
            // Each list gets one more entry, so neither IN list is empty even when all backups
            // were named the same way or every entry was null.
            conditions.ids.add(-1L);
            conditions.uuids.add("");
            // The clause is added whenever the list is non-empty and matches a backup by either
            // form.
            hql.append(" and (bo.id in (:backupObjectIds) or bo.uuid in (:backupObjectUuids))");
            conditions.backups = true;
        }
        return conditions;
    }

    /**
     * Values of the appended conditions, carried from appendConditions to apply.
     */
    private static class Conditions {
        private DateTime fromDate;
        private DateTime toDate;
        private boolean backups;
        private final List<Long> ids = new ArrayList<>();
        private final List<String> uuids = new ArrayList<>();

        /**
         * Binds only what appendConditions added; the backups flag sets both list parameters
         * together because one clause uses both.
         */
        void apply(Query<?> query) {
            if (fromDate != null) {
                query.setParameter("fromDate", fromDate);
            }
            if (toDate != null) {
                query.setParameter("toDate", toDate);
            }
            if (backups) {
                query.setParameterList("backupObjectIds", ids);
                query.setParameterList("backupObjectUuids", uuids);
            }
        }
    }
}
