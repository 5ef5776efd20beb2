/*
 * Runs HQL queries over Activity through the current Hibernate session to feed the activity list.
 * listActivities escapes LIKE wildcards in the search text once. It then uses that text for two
 * counts, running and non-running as split by RUNNING_STATUS, and for one page of activities that
 * puts running ones first. getRunningActivities is a separate paged query for the status RUNNING
 * alone. Every query calls getCurrentSession, so a session must already be bound, as
 * ActivityService's transactional methods provide.
 */
package com.company.product.services.activity.core;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.activity.core.call.ListActivitiesResponse;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.core.annotations.N;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class ActivityDataMiningDao {

    @Autowired
    private SessionFactory sessionFactory;

    public ListActivitiesResponse listActivities(int start, int pageSize, @N String searchText) {
        ListActivitiesResponse response = new ListActivitiesResponse();

        // Prefixing % and _ with a backslash makes them literal in the LIKE patterns built later.
        // For example, a search for 50% matches the text 50% rather than every name starting with
        // 50.
        if (searchText != null) {
            /* ESCAPING */
            searchText = searchText.replaceAll("%", "\\\\%").replaceAll("_", "\\\\_");
        }

        // Both counts use the escaped text, so they agree with the filter applied to the page.
        int totalCurrents = getCount(searchText, true);
        response.setRunningCount(totalCurrents);

        int totalPasts = getCount(searchText, false);
        response.setNonRunningCount(totalPasts);

        List<Activity> activities = getActivityList(start, pageSize, searchText);

        response.setActivities(activities);

        return response;
    }

    public List<Activity> getRunningActivities(int start, int pageSize) {
        String hql = "from Activity a where a.status = :status order by a.id asc, a.created asc";

        Query query = sessionFactory.getCurrentSession()
                .createQuery(hql)
                .setParameter("status", Activity.STATUS.RUNNING);

        // start is a row offset, not a page number, and pageSize caps the rows returned.
        query.setFirstResult(start);
        query.setMaxResults(pageSize);

        return query.list();
    }

    private List<Activity> getActivityList(int pageStart, int pageSize, @N String searchText) {

        String hql = "from Activity a";
        if (searchText != null) {
            hql += " where lower(a.name) like :searchText";
        }

        // order by current/running first
        hql += " order by case when a.status in (:status) then 1 else 2 end asc, a.id desc, a.created desc";

        // RUNNING_STATUS fills the :status list in the CASE expression, so activities with any of
        // those statuses sort first. Within each group, the highest id comes first.
        List<Activity.STATUS> statusArrayList = Activity.STATUS.RUNNING_STATUS;

        Query query = sessionFactory.getCurrentSession()
                .createQuery(hql)
                .setParameterList("status", statusArrayList);

        if (searchText != null) {
            // The column and the pattern are both lowercased, so the match is case-insensitive and
            // can hit anywhere in the name.
            query.setParameter("searchText", "%" + searchText.toLowerCase() + "%");
        }

        query.setFirstResult(pageStart);
        query.setMaxResults(pageSize);

        return query.list();
    }

    private int getCount(@N String searchText, boolean running) {

        // The running flag flips between in and not in over the same status list, so the two
        // counts split all matching rows without overlap.
        String hql = "select count(distinct a.id) from Activity a where " +
                (running ? "a.status in (:status)" : "a.status not in (:status)");

        if (searchText != null) {
            hql += " and lower(a.name) like :searchText";
        }

        List<Activity.STATUS> statusArrayList = Activity.STATUS.RUNNING_STATUS;

        Query query = sessionFactory.getCurrentSession()
                .createQuery(hql)
                .setParameterList("status", statusArrayList);

        if (searchText != null) {
            query.setParameter("searchText", "%" + searchText.toLowerCase() + "%");
        }

        // The count comes back as a single row and is parsed from its string form, so its numeric
        // type doesn't matter. A count beyond int range would fail to parse.
        return Integer.parseInt(query.list().get(0).toString());
    }

}
