/*
 * Runs the global search jobs through the router of the running program as an admin session. A
 * search and a list for a name that no item has must come back empty, and the file system search
 * progress must report finished.
 */
package com.company.product.services.globalsearch.facade;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The global search facade through the running program.
 */
class GlobalSearchFacadeTest {

    @Test
    void aSearchWithNoMatchingItemFindsNothing() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        // Only the answer's type is checked here; the search call's result is not inspected.
        String search = admin.router("GlobalSearchManagement", "search",
                "[{\"filterCategories\":[\"BACKUP\",\"JOB_GROUP\"],\"searchRegExp\":\"no-such-item\",\"limit\":10}]");
        assertTrue(search.contains("\"type\":\"rpc\""), search);
        // The list request carries a filter with paging and sorting, and a name that matches
        // nothing must give an empty data array with total 0.
        String list = admin.router("GlobalSearchManagement", "list",
                "[{\"searchText\":\"no-such-item\",\"filterCategories\":[\"BACKUP\",\"JOB_GROUP\"],\"filter\":{\"criteria\":[],\"sort\":\"name\",\"sortAsc\":true,\"start\":0,\"count\":10}}]");
        assertTrue(list.contains("\"result\":{\"data\":[],\"total\":0}"), list);
        // An empty category list gives the same empty page with total 0 rather than a refusal.
        String noCategory = admin.router("GlobalSearchManagement", "list", "[{\"searchText\":\"x\",\"filterCategories\":[]}]");
        assertTrue(noCategory.contains("\"result\":{\"data\":[],\"total\":0}"), noCategory);
        String progress = admin.router("GlobalSearchManagement", "getFileSystemSearchProgress", "[]");
        assertTrue(progress.contains("\"finished\":true"), progress);
    }
}
