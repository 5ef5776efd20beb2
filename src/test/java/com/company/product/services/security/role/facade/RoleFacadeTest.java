/*
 * Exercises the RoleManagement jobs of create, list, get, name check, update, clone, delete and a
 * filtered search through an administrator session's router. Every test first creates its own role
 * with createRole, which returns the new id parsed from the answer. Later calls in the same test
 * key on that id or on the role's name. Each test uses a different role name because all tests
 * share one running program. A role that one test makes therefore stays listed while the others
 * run.
 */
package com.company.product.services.security.role.facade;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The role jobs through the router of the running program.
 */
class RoleFacadeTest {

    /**
     * One page from the first role, of at most 100 roles, which is wide enough for every role
     * these tests make.
     */
    private static final String LIST = "[{\"filter\":{\"start\":0,\"count\":100}}]";

    /**
     * A successful router answer carries type "rpc", and a refused one carries another type.
     * Passing the answer through here fails the test on any refusal and shows the answer text.
     */
    private static String ok(String answer) {
        assertTrue(answer.contains("\"type\":\"rpc\""), answer);
        return answer;
    }

    /**
     * Creates a role with one permission and returns its id as text, taken from the number after
     * "result", for example "result":7 gives "7".
     */
    private static String createRole(RunningProgram.Session admin, String name) throws Exception {
        String answer = ok(admin.router("RoleManagement", "createRole",
                "[{\"name\":\"" + name + "\",\"description\":\"first\",\"permissions\":[\"PERMISSION_VIEW_EVENTS\"]}]"));
        Matcher id = Pattern.compile("\"result\":(\\d+)").matcher(answer);
        assertTrue(id.find(), answer);
        return id.group(1);
    }

    @Test
    void aCreatedRoleIsListedWithItsPermissionsAndItsNameIsTaken() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        String id = createRole(admin, "Created role");
        assertTrue(ok(admin.router("RoleManagement", "listRoles", LIST)).contains("\"id\":" + id + ",\"name\":\"Created role\""));
        String role = ok(admin.router("RoleManagement", "getRole", "[" + id + "]"));
        assertTrue(role.contains("\"permissions\":[\"PERMISSION_VIEW_EVENTS\"]"), role);
        // The role name is the second of the three arguments. A name already used answers true,
        // and an unknown one answers false.
        assertTrue(ok(admin.router("RoleManagement", "isRoleNameExistedBefore", "[null,\"Created role\",null]")).contains("\"result\":true"));
        assertTrue(ok(admin.router("RoleManagement", "isRoleNameExistedBefore", "[null,\"No such role\",null]")).contains("\"result\":false"));
    }

    @Test
    void anUpdatedRoleIsReadBackChanged() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        String id = createRole(admin, "Updated role");
        // The update sends the full role again, with a new description and a second permission.
        // permissionsChanged is set so that the permission list is part of the change.
        ok(admin.router("RoleManagement", "updateRole", "[{\"id\":" + id + ",\"name\":\"Updated role\",\"description\":\"second\","
                + "\"permissions\":[\"PERMISSION_VIEW_EVENTS\",\"PERMISSION_VIEW_ACTIVITY\"],\"permissionsChanged\":true}]"));
        String role = ok(admin.router("RoleManagement", "getRole", "[" + id + "]"));
        assertTrue(role.contains("\"description\":\"second\"") && role.contains("PERMISSION_VIEW_ACTIVITY"), role);
    }

    @Test
    void aClonedRoleIsListedBesideItsSource() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        String id = createRole(admin, "Cloned role");
        // The arguments are the source role's id and the clone's name. The list check then proves
        // that both roles exist.
        ok(admin.router("RoleManagement", "cloneRole", "[" + id + ",\"Clone of role\"]"));
        String list = ok(admin.router("RoleManagement", "listRoles", LIST));
        assertTrue(list.contains("\"name\":\"Clone of role\"") && list.contains("\"name\":\"Cloned role\""), list);
    }

    @Test
    void aDeletedRoleLeavesTheList() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        String id = createRole(admin, "Deleted role");
        // The role's id is the second argument.
        ok(admin.router("RoleManagement", "deleteRole", "[1," + id + "]"));
        assertFalse(ok(admin.router("RoleManagement", "listRoles", LIST)).contains("\"name\":\"Deleted role\""));
    }

    @Test
    void theSearchOverNameAndTenantTypeStaysWithinTheRoleFilter() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        createRole(admin, "Kept search role");
        createRole(admin, "Other search role");
        // Both roles match the search_name value "search role", but only "Kept search role"
        // matches the "role" criterion "kept search". Seeing only that one proves that the search
        // narrows the role filter and does not replace it.
        String list = ok(admin.router("RoleManagement", "listRoles", "[{\"filter\":{\"start\":0,\"count\":100,\"sort\":\"name\",\"sortAsc\":true,"
                + "\"criteria\":[{\"name\":\"role\",\"value\":\"kept search\"},{\"name\":\"search_name\",\"value\":\"search role\"},"
                + "{\"name\":\"search_tenant\",\"value\":\"ALL\"}]}}]"));
        assertTrue(list.contains("\"name\":\"Kept search role\""), list);
        assertFalse(list.contains("\"name\":\"Other search role\""), list);
    }
}
