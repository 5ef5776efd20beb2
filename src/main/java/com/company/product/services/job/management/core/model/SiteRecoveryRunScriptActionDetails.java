/*
 * Stores where and how one script runs: a required target type and script path, plus nullable
 * columns for the VM, remote host, SSH port and credentials that only some target types use.
 * Lombok supplies chained accessors.
 */
package com.company.product.services.job.management.core.model;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Details of a site recovery action that runs a script on this server, a remote server or in a VM.
 */
@Entity
@Table(name = "SiteRecoveryRunScriptActionDetails")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryRunScriptActionDetails {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Where the script runs. Stored by ordinal: add new constants only at the end.
     */
    public enum TARGET_TYPE {
        /**
         * Saved as its ordinal: THIS_SERVER is 0 and EC2_INSTANCE is 5, so reordering or removing
         * a constant changes what existing rows read back as.
         */
        THIS_SERVER,
        REMOTE_LINUX_SERVER,
        REMOTE_WINDOWS_SERVER,
        VMWARE_VM,
        HYPERV_VM,
        EC2_INSTANCE
    }

    @Basic
    @Column(name = "TargetType", nullable = false)
    private TARGET_TYPE targetType;

    /**
     * Not null at insert; the path is stored as given.
     */
    @Basic
    @Column(name = "ScriptPath", nullable = false)
    private String scriptPath;

    /**
     * The VM the script runs in, for the VM target types.
     */
    @Basic
    @Column(name = "TargetVid", nullable = true)
    private String targetVid;

    /**
     * The server the script runs on, for the remote server target types.
     */
    @Basic
    @Column(name = "TargetIpHostname", nullable = true)
    private String targetIpHostname;

    /**
     * A wrapper Integer, so null is stored when no port is set, and unboxing it throws.
     */
    @Basic
    @Column(name = "SshPort", nullable = true)
    private Integer sshPort;

    /**
     * A saved credential; without one, the user name and password below are used.
     */
    @Basic
    @Column(name = "CredentialVid", nullable = true)
    private String credentialVid;

    @Basic
    @Column(name = "Username", nullable = true)
    private String username;

    @Basic
    @Column(name = "Password", nullable = true)
    private String password;
}
