/*
 * Records the usernames whose add, edit or delete failed, through chained add methods, and reports
 * whether any of them failed.
 */
package com.company.product.services.multitenancy.discovery.call;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The users of a tenant that could not be added, edited or deleted.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class AssignUsersResponse {
    /**
     * All three lists start empty, so hasError stays false until an add method or a setter puts a
     * name in.
     */
    private List<String> failedNewItems = new ArrayList<>();
    private List<String> failedEditItems = new ArrayList<>();
    private List<String> failedDeleteItems = new ArrayList<>();

    public AssignUsersResponse addFailedNewItem(String username) {
        failedNewItems.add(username);
        return this;
    }

    /**
     * Same as addFailedNewItem; both names write to the same list.
     */
    public AssignUsersResponse addFailedNewUser(String username) {
        return addFailedNewItem(username);
    }

    public AssignUsersResponse addFailedEditItem(String username) {
        failedEditItems.add(username);
        return this;
    }

    /**
     * Same as addFailedEditItem; both names write to the same list.
     */
    public AssignUsersResponse addFailedEditUser(String username) {
        return addFailedEditItem(username);
    }

    public AssignUsersResponse addFailDeleteItem(String username) {
        failedDeleteItems.add(username);
        return this;
    }

    public boolean hasError() {
        return !failedNewItems.isEmpty() || !failedEditItems.isEmpty() || !failedDeleteItems.isEmpty();
    }
}
