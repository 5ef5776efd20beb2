/*
 * Runs HQL straight on the current Hibernate session for discovery items and their state info,
 * without loading entities. Both methods need a session bound to the thread, so they must be
 * called inside a transaction. The count is a read-only query whose result may come from the query
 * cache, and the progress write is a bulk update.
 */
package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.vmware.discovery.core.model.StateInfo;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class VmwareDiscoveryItemDao {

    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * Counts the items whose creation is no longer pending.
     */
    public long getDiscoveredItemCount() {
        // Items in any state other than CREATE_PENDING are counted, including items with no state
        // yet. Because the query is cacheable, a repeated count may be answered from the cache.
        Query query = sessionFactory.getCurrentSession()
                .createQuery("SELECT COUNT(*) FROM VmwareDiscoveryItem di WHERE di.stateInfo.changeStatus != :changeStatus")
                .setParameter("changeStatus", StateInfo.CHANGE_STATUS.CREATE_PENDING)
                .setReadOnly(true)
                .setCacheable(true);

        final List result = query.list();

        // COUNT(*) yields a Long in HQL. An empty result list gives 0 rather than failing on
        // get(0).
        return result.isEmpty() ? 0L : (Long) result.get(0);
    }

    /**
     * Writes the progress straight to the row of the state info, without loading it.
     */
    public void updateProgress(Long stateInfoId, int progress) {
        // A bulk update skips the session cache, so a state info already loaded in this session
        // keeps its old progress until it is refreshed. An unknown id updates no row and raises no
        // error.
        sessionFactory.getCurrentSession()
                .createQuery("UPDATE vmwareDiStateInfo si SET si.progress = :progress WHERE si.id = :id")
                .setParameter("progress", progress)
                .setParameter("id", stateInfoId)
                .executeUpdate();
    }
}
