/*
 * Counts Azure discovery items with HQL through the current session of the injected
 * SessionFactory. getCurrentSession does not open a session outside its configured context, so a
 * session must already be bound to the calling thread. The filter constant is appended to the
 * query text, not bound as a parameter.
 */
package com.company.product.hypervisors.azure.discovery.core.dao;

import com.company.product.hypervisors.azure.discovery.core.model.StateInfo;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class AzureDiscoveryDao {

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Example: with three items, one of them CREATE_PENDING, the count is 2; items with
     * CHANGE_PENDING or NONE are still counted.
     */
    public long getDiscoveredItemCount() {
        // Counts items excluding those still pending creation. The query is cached and read-only,
        // so it must not be used where the count has to reflect uncommitted writes in another
        // session.
        Query query = sessionFactory.getCurrentSession()
                .createQuery("SELECT COUNT(*) FROM AzureDiscoveryItem di" + MY_DISCOVERED_ITEMS_FILTER)
                .setParameter("changeStatus", StateInfo.CHANGE_STATUS.CREATE_PENDING)
                .setReadOnly(true)
                .setCacheable(true);

        List result = query.list();
        // An empty result list counts as zero; HQL COUNT yields a Long, hence the cast.
        return result.isEmpty() ? 0 : (long) result.get(0);
    }


    /**
     * The leading space is required so that appending this to the FROM clause gives "... di WHERE
     * ...".
     */
    private static final String MY_DISCOVERED_ITEMS_FILTER = " WHERE di.stateInfo.changeStatus != :changeStatus";
}
