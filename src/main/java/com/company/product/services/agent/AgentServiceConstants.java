/*
 * Holds shared string constants for agent services and the REASON enum, which turns a failure
 * cause into a localized user-facing message. Each REASON stores a message key and optional
 * parameters. getDescription(username, port) picks a formatting path per constant, and every path
 * ends in the private getDescription, which passes each parameter through Lang.get before filling
 * the main message. SERVICE_NAME is built once when the class loads, from the company that
 * VersionService reports.
 */
package com.company.product.services.agent;

import com.company.product.services.i18n.Lang;
import com.company.product.services.util.version.VersionService;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;

public class AgentServiceConstants {

    public static final String BHSVC_ID = "bhsvc.id";

    public static final String BHSVC_EXE = "bhsvc.exe";
    public static final String PORT_3260 = "3260";

    //agent
    public static final String CERTIFICATE = "certificate.pem";

    /**
     * Built once at class initialization by substituting the company into the {0} placeholder.
     */
    public static final String SERVICE_NAME = MessageFormat.format("{0} Configuration Service", VersionService.getProductVersion().getCompany());

    public static final String VM_AGENT_SERVICE_NAME = "bhsvc";

    /**
     * Used both as a constructor parameter and directly in getDescription(username, port). There
     * Lang.get resolves it into the link text that is passed as a format argument.
     */
    private static final String LINK_REQUIREMENTS_KEY = "services.rts.link.requirements";

    public enum REASON {
        STOPPED("services.rts.error.stopped"),
        INVALID_CREDENTIAL("services.rts.recovery.server.credentials"),
        SERVICE_TIMEOUT("services.rts.error.service.start"),
        FREE_SPACE("services.rts.error.free.space"),
        CONNECTION_TIMEOUT("services.rts.recovery.server.connection.timeout", LINK_REQUIREMENTS_KEY),
        /**
         * Shares its key and parameter with SSH_DISABLED. CONNECTION_TIMEOUT switches to this
         * reason when a port is given.
         */
        CONNECTION_TIMEOUT_WITH_PORT("services.rts.recovery.server.ssh.disabled", LINK_REQUIREMENTS_KEY),
        SSH_DISABLED("services.rts.recovery.server.ssh.disabled", LINK_REQUIREMENTS_KEY),
        ALREADY_EXISTS("services.rts.error.agent.exists"),
        /**
         * Like every parameter, this path is passed through Lang.get before it fills the message.
         */
        AGENT_EXISTS_BHSVC_ID_NOT_EXISTS("services.rts.error.agent.exists.bhsvc.id.not.exists", "/opt/examplevendor/agent"),
        VMAGENT_ALREADY_EXISTS("services.rts.error.vm.agent.exists"),
        GENERIC("services.rts.error.generic"),
        UNSUPPORTED_OS("services.rts.error.os.not.supported", LINK_REQUIREMENTS_KEY),
        PASSWORD_EXPIRED("services.rts.error.password.expired", LINK_REQUIREMENTS_KEY),
        USER_NOT_SUDO("services.rts.error.user.not.sudo"),
        SUDO_NOT_INSTALLED("services.rts.error.sudo.not.installed"),
        /**
         * Several reasons share one key and differ only in the parameter that names the blocking
         * component, such as FirewallD here and SELinux below.
         */
        FIREWALLD_ENABLED("services.rts.error.firewall.running", "FirewallD", LINK_REQUIREMENTS_KEY),
        PAM_REQUIRED("services.rts.error.insufficient.permissions", "services.rts.link.permissions"),
        PARTED_NOT_INSTALLED("services.rts.error.utility.not.installed", "parted", LINK_REQUIREMENTS_KEY),
        /**
         * The permission reasons carry no parameters. getDescription(username, port) supplies the
         * user, the tool name and the link instead.
         */
        PARTED_PERM_REQUIRED("services.rts.error.utility.permissions"),
        FDISK_NOT_INSTALLED("services.rts.error.utility.not.installed", "fdisk", LINK_REQUIREMENTS_KEY),
        FDISK_PERM_REQUIRED("services.rts.error.utility.permissions"),
        ISCSI_NOT_INSTALLED("services.rts.error.utility.not.installed", "iSCSI Initiator", LINK_REQUIREMENTS_KEY), // Linux
        ISCSI_NOT_RUN("services.rts.error.service.not.run", "iscsi", LINK_REQUIREMENTS_KEY),
        ISCSID_PERM_REQUIRED("services.rts.error.utility.permissions"),
        ISCSIADM_PERM_REQUIRED("services.rts.error.utility.permissions"),
        SELINUX_ENABLED("services.rts.error.firewall.running", "SELinux", LINK_REQUIREMENTS_KEY),
        /**
         * Shares the GENERIC key, so both reasons render the same text.
         */
        SERVICE_NOT_STARTED("services.rts.error.generic"),
        TCP9445_BLOCKED("services.rts.error.port.closed", "TCP:9445", LINK_REQUIREMENTS_KEY),
        PASSWORD_AUTHENTICATION_FAILED("services.rts.error.password.required", LINK_REQUIREMENTS_KEY),
        MSISCSI_NOT_INSTALLED("services.rts.error.utility.not.installed", "ISCSI Initiator", LINK_REQUIREMENTS_KEY), // Windows
        MSISCSI_NOT_RUN("services.rts.error.service.not.run", "ISCSI Initiator", LINK_REQUIREMENTS_KEY),
        MSISCSI_DETECTION_ERROR("services.rts.error.service.not.run", "ISCSI Initiator", LINK_REQUIREMENTS_KEY),
        NET_NOT_FOUND("services.rts.error.utility.not.installed", "net.exe", LINK_REQUIREMENTS_KEY),
        NET_DETECTION_ERROR("services.rts.error.utility.not.installed", "net.exe", LINK_REQUIREMENTS_KEY),
        USER_NOT_ADMIN("services.rts.error.insufficient.permissions", "services.rts.link.permissions"),
        FIREWALL_ENABLED("services.rts.error.firewall.running", "Window Firewall", LINK_REQUIREMENTS_KEY),
        POWERSHELL_2_REQUIRED("services.rts.error.powershell.version"),
        SMB2_REQUIRED("services.rts.error.smb2.required",LINK_REQUIREMENTS_KEY),
        SHARES_DISABLED("services.rts.error.administrative.shares.required",LINK_REQUIREMENTS_KEY),
        ACCESS_DENIED("services.rts.error.access.denied"),
        NET_ACCESS_DENIED("services.rts.error.utility.permissions"),
        LOGON_TYPE_NOT_GRANTED("services.rts.error.logon.not.granted"),
        MSADWS_NOT_INSTALLED("services.rts.error.utility.not.installed", "AD Web Service", LINK_REQUIREMENTS_KEY),
        MSADWS_NOT_RUN("services.rts.error.service.not.run", "AD Web Service", LINK_REQUIREMENTS_KEY),
        MSADWS_DETECTION_ERROR("services.rts.error.service.not.run", "AD Web Service", LINK_REQUIREMENTS_KEY),
        WINDOWS_ERROR_1330("services.rts.win.error.1330");

        private final String descriptionKey;
        /**
         * Each entry is resolved through Lang.get when a description is built.
         */
        private final String[] parameters;

        /**
         * Varargs gives an empty array, not null, when no parameters follow the key.
         */
        REASON(String descriptionKey, String... parameters) {
            this.descriptionKey = descriptionKey;
            this.parameters = parameters;
        }

        /**
         * The port only selects between the two timeout messages, and its value never appears in
         * the text. For the tool-permission cases the pattern receives the username, then the tool
         * name, then the localized requirements link. For example, PARTED_PERM_REQUIRED for user
         * "admin" fills in admin, parted and the link text.
         */
        public String getDescription(String username, Integer port) {
            switch (this) {
                case CONNECTION_TIMEOUT:
                    if (Objects.nonNull(port)) {
                        return CONNECTION_TIMEOUT_WITH_PORT.getDescription();
                    }
                    return getDescription();
                case ACCESS_DENIED:
                // These two pass only the username and the link, so the link is the second format
                // argument.
                case USER_NOT_SUDO:
                    return MessageFormat.format(getDescription(), username, Lang.get(LINK_REQUIREMENTS_KEY));
                case NET_ACCESS_DENIED:
                    return MessageFormat.format(getDescription(), username, "Net.exe", Lang.get(LINK_REQUIREMENTS_KEY));
                case PARTED_PERM_REQUIRED:
                    return MessageFormat.format(getDescription(), username, "parted", Lang.get(LINK_REQUIREMENTS_KEY));
                case FDISK_PERM_REQUIRED:
                    return MessageFormat.format(getDescription(), username, "fdisk", Lang.get(LINK_REQUIREMENTS_KEY));
                case ISCSID_PERM_REQUIRED:
                    return MessageFormat.format(getDescription(), username, "iscsid", Lang.get(LINK_REQUIREMENTS_KEY));
                case ISCSIADM_PERM_REQUIRED:
                    return MessageFormat.format(getDescription(), username, "iscsiadm", Lang.get(LINK_REQUIREMENTS_KEY));
                // All remaining reasons, with or without parameters, use the key-and-parameters
                // lookup alone, and the username is ignored.
                default:
                    return getDescription();
            }
        }

        /**
         * With no parameters the key is resolved alone. Otherwise each parameter is localized
         * first and passed as the message arguments. For example, FDISK_NOT_INSTALLED resolves
         * "fdisk" and the requirements link, then fills the utility-not-installed text with them.
         */
        private String getDescription() {
            // ArrayUtils.isEmpty treats both null and a zero-length array as empty.
            if (ArrayUtils.isEmpty(parameters)) {
                return Lang.get(descriptionKey);
            } else {
                String[] localizedText = Arrays.stream(parameters).map(Lang::get).toArray(String[]::new);
                return Lang.get(descriptionKey, localizedText);
            }
        }
    }
}
