/*
 * Says where a script step runs and how it logs in. targetType picks this server, a remote host
 * given by ip or hostname and sshPort, or a VM or instance given by vid. The login uses
 * credentialVid or a username and password.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The script a step runs and where: on this server, on a remote Linux or Windows server, or in a
 * VM or instance, with a saved credential or a user name and password.
 */
@Data
@Accessors(chain = true)
public class SiteRecoveryRunScriptActionDetailsDto {

    public enum TARGET_TYPE {
        THIS_SERVER,
        REMOTE_LINUX_SERVER,
        REMOTE_WINDOWS_SERVER,
        VMWARE_VM,
        HYPERV_VM,
        EC2_INSTANCE
    }

    private TARGET_TYPE targetType;
    private String scriptPath;
    private String targetVid;
    private String targetIpHostname;
    private Integer sshPort;
    private String credentialVid;
    private String username;
    private String password;
}
