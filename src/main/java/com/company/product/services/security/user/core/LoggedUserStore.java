/*
 * Keeps a concurrent session count per user. addUser and removeUser are expected once per session
 * start and end.
 */
package com.company.product.services.security.user.core;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * The users that have a session now. A user may be logged in from several sessions, so each id
 * keeps the number of its sessions and leaves the store when its last session ends.
 */
@Component
public class LoggedUserStore {

    private final Map<Long, Integer> sessionsByUser = new ConcurrentHashMap<>();

    public void addUser(Long userId) {
        if (userId != null) {
            // merge adds 1 atomically and starts a new id at 1.
            sessionsByUser.merge(userId, 1, Integer::sum);
        }
    }

    public void removeUser(Long userId) {
        if (userId != null) {
            // Returning null removes the entry, so a count of 1 drops the user. An absent id is
            // left untouched.
            sessionsByUser.computeIfPresent(userId, (id, count) -> count > 1 ? count - 1 : null);
        }
    }

    /**
     * How many of the given users are logged in now.
     */
    public long countUsersLoggedInList(Collection<Long> userIds) {
        if (userIds == null) {
            return 0;
        }
        // distinct counts a repeated id once: [5, 5, 7] with only 5 logged in gives 1.
        return userIds.stream().distinct().filter(sessionsByUser::containsKey).count();
    }
}
