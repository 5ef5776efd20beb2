/*
 * A Spring repository that changes users' second-factor settings with bulk HQL updates on the
 * current Hibernate session, so it needs a session bound to the calling thread. As with any bulk
 * update, User or TwoFaInfo objects already loaded in that session do not see the new values.
 */
package com.company.product.services.authentication.user;

import com.company.product.services.authentication.user.model.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Bulk changes of the users' second-factor settings.
 */
@Repository
public class UserDao {

    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * Turns the second factor of the given users on or off.
     */
    public void setTwoFaState(Collection<User> users, boolean enable) {
        List<Long> ids = new ArrayList<>();
        for (User user : users) {
            // Users without TwoFaInfo, or whose TwoFaInfo has no id yet, are skipped.
            if (user.getTwoFaInfo() != null && user.getTwoFaInfo().getId() != null) {
                ids.add(user.getTwoFaInfo().getId());
            }
        }
        // If no user qualifies, the method returns before any query is built, so the IN list is
        // never empty.
        if (ids.isEmpty()) {
            return;
        }
        sessionFactory.getCurrentSession()
                .createQuery("UPDATE TwoFaInfo SET enabled = :enabled WHERE id IN (:ids)")
                .setParameter("enabled", enable)
                .setParameterList("ids", ids)
                .executeUpdate();
    }

    /**
     * Turns the second factor off for every user and forgets its pairing, so each user sets it up
     * again.
     */
    public void resetTwoFaForAllUsers() {
        // This has no WHERE clause, so every TwoFaInfo row is disabled and cleared.
        sessionFactory.getCurrentSession()
                .createQuery("UPDATE TwoFaInfo SET enabled = :enabled, secretKey = null, qrCode = null, backupCodes = null,"
                        + " methodType = null, emailStatus = null")
                .setParameter("enabled", false)
                .executeUpdate();
        // The second update clears every user's alternative email in the same session, after the
        // 2FA rows are reset.
        sessionFactory.getCurrentSession().createQuery("UPDATE User SET alternativeEmail = null").executeUpdate();
    }
}
