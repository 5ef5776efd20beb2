/*
 * Runs one HQL count through the session bound to the current thread, so callers must be inside a
 * transaction or another context that binds a Hibernate session.
 */
package com.company.product.hypervisors.nutanix.discovery.core.dao;

import com.company.product.hypervisors.nutanix.discovery.core.model.StateInfo;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class NutanixDiscoveryDao {

    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * The query is read-only and cacheable, so Hibernate may answer repeat calls from its query
     * cache when that cache is enabled.
     */
    public long getDiscoveredItemCount() {
        // Counts items not in CREATE_PENDING. An item whose changeStatus is null also fails the !=
        // test, so it is not counted either.
        Query query = sessionFactory.getCurrentSession().createQuery("SELECT COUNT(*) FROM NutanixDiscoveryItem di WHERE di.stateInfo.changeStatus != :changeStatus").setParameter("changeStatus", StateInfo.CHANGE_STATUS.CREATE_PENDING).setReadOnly(true).setCacheable(true);

        final List result = query.list();

        // COUNT(*) returns a single Long row, so the empty branch is only a guard.
        return result.isEmpty() ? 0L : (Long) result.get(0);
    }

}
