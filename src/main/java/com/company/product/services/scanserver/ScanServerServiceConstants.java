/*
 * Constants for scan-server registration and checks: antivirus display names, a default server id
 * and name, agent paths and a timeout. Also holds the REASON enum of localized failure messages
 * that ScanServerServiceException carries. Several messages embed LINK_REQUIREMENTS, so that field
 * must be initialized before the enum, which static class initialization does.
 */
package com.company.product.services.scanserver;

import com.company.product.services.i18n.Lang;

public final class ScanServerServiceConstants {

    /**
     * Human-readable antivirus names kept as plain strings for display and comparison.
     */
    public static final String AV_WINDOWS_DEFENDER = "Windows Defender";
    public static final String AV_KIS = "Kaspersky Internet Security";
    public static final String AV_KES = "Kaspersky Endpoint Security";
    public static final String AV_SOPHOS_ENDPOINT = "Sophos Endpoint";
    public static final String AV_ESET = "ESET Antivirus";
    public static final String AV_CLAM_AV = "Clam AV";
    public static final String AV_SOPHOS_PROTECTION = "Sophos Protection";

    public static final Long SCAN_SERVER_DEFAULT = 0L;

    public static final String SCAN_SERVER_DEFAULT_NAME = "Default";
    /**
     * 20 * 60 * 1000 evaluates to 1,200,000.
     */
    public static final int REGISTER_SCAN_SERVER_TIMEOUT = 20 * 60 * 1000;

    public static final String AGENT_FOLDER = "/opt/acmesoft/agent";
    public static final String TRANSPORTER_FOLDER = "/opt/acmesoft/transporter";

    /**
     * Resolved once when the class is initialized, so it keeps the language in effect at that
     * moment.
     */
    public static final String LINK_REQUIREMENTS = Lang.get("services.scanserver.link.requirements");

    private ScanServerServiceConstants() {}

    /**
     * Each constant builds its description by calling Lang.get at enum initialization. Messages
     * are therefore fixed in the language active at first use, and extra arguments are filled into
     * the message template.
     */
    public enum REASON {
        UNSUPPORTED_OS(Lang.get("services.scanserver.error.os.not.supported", LINK_REQUIREMENTS)),
        ANTIVIRUS_NOT_RUN(Lang.get("services.scanserver.error.av.not.run", LINK_REQUIREMENTS)),
        CONNECTION_TIMEOUT(Lang.get("services.scanserver.error.connection.timeout", LINK_REQUIREMENTS)),
        DISPLAY_NAME_EXITS(Lang.get("services.scanserver.error.display.name.exits")),
        HOST_EXITS(Lang.get("services.scanserver.error.host.exits")),
        GENERIC(Lang.get("services.rts.error.generic")),
        MASTER_PASSWORD_REQUIRED(Lang.get("services.scanserver.error.master.password.required")),
        INCORRECT_PLATFORM(Lang.get("services.scanserver.error.incorrect.platform")),
        PASSWORD_EXPIRED(Lang.get("services.scanserver.error.password.expired", LINK_REQUIREMENTS)),

        /**
         * Both constants use the same key, so they produce identical text; callers distinguish
         * them only by the enum value.
         */
        ALREADY_EXISTS(Lang.get("services.scanserver.error.agent.exists")),
        VMAGENT_ALREADY_EXISTS(Lang.get("services.scanserver.error.agent.exists")),
        /**
         * Fills in the agent install folder rather than the requirements link.
         */
        AGENT_EXISTS_BHSVC_ID_NOT_EXISTS(Lang.get("services.scanserver.error.agent.exists.bhsvc.id.not.exists", AGENT_FOLDER)),

        SSH_DISABLED(Lang.get("services.scanserver.error.ssh.disabled", LINK_REQUIREMENTS)),
        /**
         * One shared template takes a service, firewall or port name as its first argument, so a
         * single key yields several distinct messages.
         */
        ISCSI_NOT_RUN(Lang.get("services.scanserver.error.service.not.run", "iscsi", LINK_REQUIREMENTS)),
        FIREWALLD_ENABLED(Lang.get("services.scanserver.error.firewall.running", "FirewallD", LINK_REQUIREMENTS)),
        SELINUX_ENABLED(Lang.get("services.scanserver.error.firewall.running", "SELinux", LINK_REQUIREMENTS)),
        TCP9445_BLOCKED(Lang.get("services.scanserver.error.port.closed", "TCP:9445", LINK_REQUIREMENTS)),

        PASSWORD_AUTHENTICATION_FAILED(Lang.get("services.scanserver.error.password.required", LINK_REQUIREMENTS)),

        FIREWALL_ENABLED(Lang.get("services.scanserver.error.firewall.running", "Window Firewall", LINK_REQUIREMENTS)),
        MSISCSI_NOT_RUN(Lang.get("services.scanserver.error.service.not.run", "ISCSI Initiator", LINK_REQUIREMENTS)),
        /**
         * Same text as MSISCSI_NOT_RUN; the detection failure is not shown separately to the user.
         */
        MSISCSI_DETECTION_ERROR(Lang.get("services.scanserver.error.service.not.run", "ISCSI Initiator", LINK_REQUIREMENTS)),
        MSADWS_NOT_RUN(Lang.get("services.scanserver.error.service.not.run", "AD Web Service", LINK_REQUIREMENTS)),
        MSADWS_DETECTION_ERROR(Lang.get("services.scanserver.error.service.not.run", "AD Web Service", LINK_REQUIREMENTS)),
        /**
         * The argument is itself a localized link resolved by a nested Lang.get call.
         */
        PAM_REQUIRED(Lang.get("services.scanserver.error.insufficient.permissions", Lang.get("services.rts.link.permissions")));

        private final String description;

        REASON(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }
}
