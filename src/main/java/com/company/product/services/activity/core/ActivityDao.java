package com.company.product.services.activity.core;

import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.core.closure.ExecuteParamClosure;

import java.util.List;

import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Clean-up queries over the activities.
 */
@Repository
public class ActivityDao {

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Hands every activity that was created before the given time and no longer runs to the
     * callback, oldest first; the callback removes it.
     */
    @SuppressWarnings("unchecked")
    public void removeOlderThan(DateTime killAllBefore, ExecuteParamClosure<Object> callback) throws Exception {
        List<Activity> activities = sessionFactory.getCurrentSession()
                .createQuery("from Activity a where a.created < :before and a.status in (:statuses) order by a.created asc")
                .setParameter("before", killAllBefore)
                .setParameterList("statuses", Activity.STATUS.NOT_RUNNING_STATUS)
                .list();
        for (Activity activity : activities) {
            callback.execute(activity);
        }
    }
}
