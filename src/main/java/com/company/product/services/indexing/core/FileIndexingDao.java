/*
 * Runs HQL bulk deletes and one sum over the savepoint and disk volume entities, always in the
 * session bound to the current context. Volume rows refer to savepoints, so the repository-wide
 * volume delete has to run before the repository-wide savepoint delete. Its subquery finds
 * savepoints by repository UUID and would match nothing once they are gone.
 */
package com.company.product.services.indexing.core;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Queries of the file indexing savepoints and their disk volumes.
 */
@Repository
public class FileIndexingDao {

    /**
     * Injected by Spring; every method asks it for the current session and never opens its own.
     */
    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * Deletes the disk volume rows of one file indexing savepoint.
     *
     * @return how many rows were deleted
     */
    public int deleteDiskVolumeInfos(long fileIndexingSavepointId) {
        // A bulk HQL delete skips the session's cache, so volume info objects already loaded in
        // this session stay in memory after their rows are gone.
        return sessionFactory.getCurrentSession()
                .createQuery("delete from FileIndexingDiskVolumeInfo v where v.fileIndexingSavepoint.id = :id")
                .setParameter("id", fileIndexingSavepointId)
                .executeUpdate();
    }

    /**
     * Deletes the disk volume rows of every file indexing savepoint of a backup repository.
     */
    public int deleteDiskVolumeInfos(String backupRepositoryUuid) {
        // Volume rows are found by their savepoint's repository UUID through a subquery. This call
        // must therefore precede deleteFileIndexingSavepoint(String), or it would delete nothing.
        return sessionFactory.getCurrentSession()
                .createQuery("delete from FileIndexingDiskVolumeInfo v where v.fileIndexingSavepoint.id in "
                        + "(select s.id from FileIndexingSavepoint s where s.backupRepositoryUuid = :uuid)")
                .setParameter("uuid", backupRepositoryUuid)
                .executeUpdate();
    }

    /**
     * Deletes one savepoint by id and returns 0 when no row has that id. The volume rows that
     * point at it are removed separately, through deleteDiskVolumeInfos(long).
     */
    public int deleteFileIndexingSavepoint(long fileIndexingSavepointId) {
        return sessionFactory.getCurrentSession()
                .createQuery("delete from FileIndexingSavepoint s where s.id = :id")
                .setParameter("id", fileIndexingSavepointId)
                .executeUpdate();
    }

    /**
     * Deletes every file indexing savepoint of a backup repository.
     */
    public int deleteFileIndexingSavepoint(String backupRepositoryUuid) {
        // Returns the number of savepoints removed, which is 0 for a repository that has none.
        return sessionFactory.getCurrentSession()
                .createQuery("delete from FileIndexingSavepoint s where s.backupRepositoryUuid = :uuid")
                .setParameter("uuid", backupRepositoryUuid)
                .executeUpdate();
    }

    /**
     * The size of all file indexes kept, in bytes.
     */
    public long getFileIndexingDataSizeBytes() {
        // Sum over no rows gives null in HQL, not zero.
        Object size = sessionFactory.getCurrentSession()
                .createQuery("select sum(s.size) from FileIndexingSavepoint s")
                .uniqueResult();
        // An empty table gives 0. Otherwise, whatever Number type Hibernate returns for the sum is
        // converted with longValue.
        return size == null ? 0L : ((Number) size).longValue();
    }
}
