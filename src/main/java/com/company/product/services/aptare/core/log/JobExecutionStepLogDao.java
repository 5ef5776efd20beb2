/*
 * Runs bulk HQL against the step log through the current Hibernate session.
 */
package com.company.product.services.aptare.core.log;

import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Queries over the job execution step log.
 */
@Repository
public class JobExecutionStepLogDao {

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Removes the entries created before the time; returns how many went.
     */
    public int removeOlderThan(DateTime time) {
        // getCurrentSession needs a session bound to the calling thread, normally by a
        // transaction. The comparison is strict, so an entry created exactly at the given time
        // stays. A bulk delete does not update entities already loaded in the session.
        return sessionFactory.getCurrentSession()
                .createQuery("delete from JobExecutionStepLog l where l.created < :time") //no_translate
                .setParameter("time", time)
                .executeUpdate();
    }
}
