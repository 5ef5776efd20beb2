/*
 * Looks up the transporter for a Hyper-V host with one HQL query on the current Hibernate session:
 * the host leads to its deployment info, and that leads to a transporter host.
 */
package com.company.product.hypervisors.hyperv.transporter.core;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Handles generic data access operations specific to Hyperv transporters.
 */
@Repository
public class HypervTransporterHostDao {

    /**
     * getCurrentSession needs a session bound to the calling thread, so calls must run inside a
     * transaction or session opened by the caller.
     */
    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Returns the ID of the transporter associated to the provided Hyperv host ID, or null.
     */
    @SuppressWarnings("unchecked")
    public Long getTransporterIdByHostId(Long hostId) {
        // The subquery finds the deployment info that lists this host. The query only reads an ID,
        // so it is marked read-only and cacheable.
        Query q = sessionFactory.getCurrentSession()
                .createQuery("SELECT th.id FROM TransporterHost th WHERE th.hypervDeploymentInfo.id = (SELECT hdi.id FROM HypervDeploymentInfo hdi JOIN hdi.hypervHosts hh WHERE hh.id = :hostId)")
                .setParameter("hostId", hostId)
                .setReadOnly(true)
                .setCacheable(true);
        // The raw Query makes this cast unchecked; the selected ids are Long.
        List<Long> result = (List<Long>) q.list();
        // If several transporters reference that deployment info, only the first ID is returned.
        // No match yields null.
        return result.isEmpty() ? null : result.get(0);
    }
}
