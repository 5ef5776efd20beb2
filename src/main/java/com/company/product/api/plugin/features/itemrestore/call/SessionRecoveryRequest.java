/*
 * Bundles everything a session needs to recover items: which session, where to, what to do when a
 * target item exists, which items, and the credentials for the target. Each instance gets its own
 * random request UUID when it is created. The password and progress listener are left out of
 * toString, so printing the request does not print the password.
 */
package com.company.product.api.plugin.features.itemrestore.call;

import com.company.product.api.plugin.features.itemrestore.data.OverwriteBehaviour;
import com.company.product.api.plugin.features.itemrestore.data.RecoveryType;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;

import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Recovers items of a session: to their original location, or to the target (a mailbox, a
 * share path), reached with the given credentials.
 */
@Getter
@Setter
@ToString(exclude = {"password", "progressListener"})
@Accessors(chain = true)
public class SessionRecoveryRequest extends Request {

    // Final and generated at construction, so two requests with equal parameters still differ;
    // Lombok makes only a getter for it, with no setter.
    private final String requestUuid = UUID.randomUUID().toString();
    private String sessionUuid;
    private RecoveryType recoveryType;
    private OverwriteBehaviour overwriteBehaviour;
    private List<String> items;
    private String target;
    private String path;
    private String username;
    private String password;
    // resultingFilename and progressListener are not set by the constructor and stay null until
    // their chained setters are called.
    private String resultingFilename;
    private ItemProgressListener progressListener;

    public SessionRecoveryRequest(String sessionUuid, RecoveryType recoveryType, OverwriteBehaviour overwriteBehaviour,
                                  List<String> items, String target, String path, String username, String password) {
        this.sessionUuid = sessionUuid;
        this.recoveryType = recoveryType;
        this.overwriteBehaviour = overwriteBehaviour;
        this.items = items;
        this.target = target;
        this.path = path;
        this.username = username;
        this.password = password;
    }
}
