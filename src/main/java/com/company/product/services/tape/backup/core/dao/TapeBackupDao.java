/*
 * Counts the savepoints and distinct backup objects held on one tape cartridge, using two native
 * SQL queries on the current Hibernate session, so callers need a session bound to the thread.
 * Savepoint ids come from the cartridge's tape backup rows and are then mapped to their backup
 * object ids.
 */
package com.company.product.services.tape.backup.core.dao;

import java.util.List;

import lombok.Data;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class TapeBackupDao {
    @Autowired
    private SessionFactory sessionFactory;

    @Data
    public static class ItemCountOnCartridge {
        /**
         * Number of distinct backup objects whose savepoints have rows on the cartridge.
         */
        private final int backupObjectCount;
        /**
         * One per tape backup row of the cartridge.
         */
        private final int savepointCount;
    }

    /**
     * @param cartridgeId The tape cartridge identifier
     * @return The count of different items, stored on this tape cartridge
     */
    public ItemCountOnCartridge getItemCountOnCartridge(Long cartridgeId) {
        Query savepointQuery = sessionFactory.
                getCurrentSession().
                createNativeQuery("SELECT SavepointId FROM TapeBackups WHERE TapeCartridgeId = :cartridgeId").
                setParameter("cartridgeId", cartridgeId);

        List savepointIdList = savepointQuery.list();
        // Returning zeros here also keeps the second query from getting an empty IN list.
        if (savepointIdList.isEmpty())
            return new ItemCountOnCartridge(0, 0);

        Query query = sessionFactory.
                getCurrentSession().
                createNativeQuery("SELECT backupObjectSavepointId FROM Savepoints WHERE id IN :savepointIdList").
                setParameter("savepointIdList", savepointIdList);
        List backupObjectSavepointIdList = query.list();

        // Example: tape rows with savepoint ids 5, 6 and 7, whose backup object ids are 1, 1 and
        // 2, give 2 backup objects and 3 savepoints.
        return new ItemCountOnCartridge((int) backupObjectSavepointIdList.stream().distinct().count(), savepointIdList.size());
    }
}
