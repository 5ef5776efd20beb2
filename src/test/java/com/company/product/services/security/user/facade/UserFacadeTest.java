/*
 * Exercises the UserManagement jobs through an administrator session's router: local user
 * creation, a duplicate email check, update, disabling and enabling, delete, role assignment and
 * creation without a role. createUser makes a user and then finds its numeric id in the user list,
 * and the later calls use that id. One test also goes through RoleManagement to make the role it
 * assigns. All tests share one running program, so each uses its own username and email.
 */
package com.company.product.services.security.user.facade;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static com.company.product.bootstrap.RunningProgram.assertRefused;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The user jobs through the router of the running program.
 */
class UserFacadeTest {

    /**
     * Succeeds only on an answer of type "rpc". On a refusal it fails and shows the answer text.
     */
    private static String ok(String answer) {
        assertTrue(answer.contains("\"type\":\"rpc\""), answer);
        return answer;
    }

    /**
     * The create answer is not read. The id is taken from listUsers, where an entry starts with
     * the id and then a name equal to the username, not the "Local ..." display name. For example
     * {"id":15,"name":"created-user" gives 15.
     */
    private static long createUser(RunningProgram.Session admin, String username) throws Exception {
        ok(admin.router("UserManagement", "createLocalUser", "[{\"username\":\"" + username + "\",\"name\":\"Local " + username
                + "\",\"email\":\"" + username + "@example.org\",\"password\":\"Local-Pass-123\",\"roleId\":1}]"));
        String list = ok(admin.router("UserManagement", "listUsers", "[null]"));
        Matcher id = Pattern.compile("\\{\"id\":(\\d+),\"name\":\"" + username + "\"").matcher(list);
        assertTrue(id.find(), list);
        return Long.parseLong(id.group(1));
    }

    @Test
    void aCreatedLocalUserIsListedAndItsNameAndEmailAreThenTaken() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        createUser(admin, "created-user");
        // The arguments are the username and a null second value.
        assertTrue(ok(admin.router("UserManagement", "isUsernameExist", "[\"created-user\",null]")).contains("\"result\":true"));
        // The second user has a new username but reuses the first user's email, so the create must
        // be refused with the email message.
        String sameEmail = admin.router("UserManagement", "createLocalUser",
                "[{\"username\":\"other-user\",\"email\":\"created-user@example.org\",\"password\":\"Local-Pass-123\",\"roleId\":1}]");
        assertRefused(sameEmail, "User email has been used");
        // The refused create left no user named other-user behind.
        assertTrue(ok(admin.router("UserManagement", "isUsernameExist", "[\"other-user\",null]")).contains("\"result\":false"));
    }

    @Test
    void anUpdatedLocalUserIsReadBackChanged() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        long id = createUser(admin, "updated-user");
        ok(admin.router("UserManagement", "updateLocalUser", "[{\"id\":" + id + ",\"username\":\"updated-user\",\"name\":\"New Name\","
                + "\"email\":\"updated-user@example.org\",\"description\":\"changed\",\"roleId\":1}]"));
        String user = ok(admin.router("UserManagement", "getUser", "[" + id + "]"));
        assertTrue(user.contains("\"name\":\"New Name\"") && user.contains("\"description\":\"changed\""), user);
    }

    @Test
    void aDisabledUserIsListedDisabledUntilEnabledAgain() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        long id = createUser(admin, "disabled-user");
        // The ids go in an inner array, so one user is sent as [[id]].
        ok(admin.router("UserManagement", "disableUsers", "[[" + id + "]]"));
        // The match fixes the field order of a list entry: id, name, administrator, userType and
        // then disabled.
        assertTrue(ok(admin.router("UserManagement", "listUsers", "[null]")).contains("\"id\":" + id + ",\"name\":\"disabled-user\",\"administrator\":false,\"userType\":\"NORMAL\",\"disabled\":true"));
        ok(admin.router("UserManagement", "enableUsers", "[[" + id + "]]"));
        assertTrue(ok(admin.router("UserManagement", "listUsers", "[null]")).contains("\"id\":" + id + ",\"name\":\"disabled-user\",\"administrator\":false,\"userType\":\"NORMAL\",\"disabled\":false"));
    }

    @Test
    void aDeletedUserLeavesTheList() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        long id = createUser(admin, "deleted-user");
        ok(admin.router("UserManagement", "deleteUsers", "[[" + id + "]]"));
        assertFalse(ok(admin.router("UserManagement", "listUsers", "[null]")).contains("\"name\":\"deleted-user\""));
    }

    @Test
    void anAssignedRoleIsTheUsersRole() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        long id = createUser(admin, "assigned-user");
        String role = ok(admin.router("RoleManagement", "createRole", "[{\"name\":\"Assigned role\",\"permissions\":[\"PERMISSION_VIEW_EVENTS\"]}]"));
        Matcher roleId = Pattern.compile("\"result\":(\\d+)").matcher(role);
        assertTrue(roleId.find(), role);
        // The arguments are the role id and then the array of user ids to give it.
        ok(admin.router("UserManagement", "assignRoleForUsers", "[" + roleId.group(1) + ",[" + id + "]]"));
        String user = ok(admin.router("UserManagement", "getUser", "[" + id + "]"));
        // The user's answer names the assigned role by both its id and its name.
        assertTrue(user.contains("\"roleId\":" + roleId.group(1) + ",\"roleName\":\"Assigned role\""), user);
    }

    /**
     * The create leaves out roleId and must still succeed and list the user.
     */
    @Test
    void aLocalUserWithoutRoleIsCreated() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        ok(admin.router("UserManagement", "createLocalUser", "[{\"username\":\"roleless-user\",\"name\":\"Local roleless-user\","
                + "\"email\":\"roleless-user@example.org\",\"password\":\"Local-Pass-123\"}]"));
        assertTrue(ok(admin.router("UserManagement", "listUsers", "[null]")).contains("\"name\":\"roleless-user\""));
    }
}
