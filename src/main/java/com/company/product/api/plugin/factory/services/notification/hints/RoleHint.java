/*
 * The only ways to create a hint are four factory methods, one per job role, so the role is always
 * SOURCE, TARGET, SOURCE_TRANSPORTER or TARGET_TRANSPORTER.
 */
package com.company.product.api.plugin.factory.services.notification.hints;

import com.company.product.api.plugin.factory.services.notification.NotificationService;

/**
 * Names the side of the job that a notification or an object is about.
 */
public final class RoleHint implements Hint {

    private final NotificationService.JOB_ROLE role;

    private RoleHint(NotificationService.JOB_ROLE role) {
        this.role = role;
    }

    /**
     * Each call builds a new instance, and the class does not override equals, so two hints with
     * the same role are not equal.
     */
    public static RoleHint source() {
        return new RoleHint(NotificationService.JOB_ROLE.SOURCE);
    }

    public static RoleHint target() {
        return new RoleHint(NotificationService.JOB_ROLE.TARGET);
    }

    public static RoleHint sourceTransporter() {
        return new RoleHint(NotificationService.JOB_ROLE.SOURCE_TRANSPORTER);
    }

    public static RoleHint targetTransporter() {
        return new RoleHint(NotificationService.JOB_ROLE.TARGET_TRANSPORTER);
    }

    public NotificationService.JOB_ROLE getRole() {
        return role;
    }

    @Override
    public String toString() {
        return "RoleHint{" + role + '}';
    }
}
