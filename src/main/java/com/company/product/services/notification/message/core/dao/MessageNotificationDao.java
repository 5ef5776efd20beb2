/*
 * Deletes notifications by age through GenericResolver. It loads the entities that match a
 * less-than filter on the added date, removes them in one call and reports how many it loaded.
 */
package com.company.product.services.notification.message.core.dao;

import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.notification.message.core.model.Notification;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Reads and removes the queued e-mail notifications in the current transaction.
 */
@Repository
public class MessageNotificationDao {

    @Autowired
    private GenericResolver gr;

    /**
     * Removes the notifications, sent or not, that were added before the date, with their
     * attachments.
     */
    public int removeOlderThan(DateTime date) {
        List<FilterCriterion> criteria = new ArrayList<>();
        // The comparison is strict, so a notification added exactly at the given date is kept.
        criteria.add(FilterCriterion.create("added", FilterCriterion.TYPE.LT, date));
        List<Notification> notifications = gr.getList(Notification.class, Filter.create(criteria)).getList();
        // The entities are loaded before removal rather than deleted by query, so the cascade on
        // Notification.attachments applies. If nothing matches, 0 is returned.
        gr.remove(notifications);
        return notifications.size();
    }
}
