/*
 * Extends HostInfo with the login, path, protocol and mount options of a file share. The
 * constructor passes only the name to the parent and leaves the other four parent arguments null.
 * toString leaves out the password but includes the parent's fields.
 */
package com.company.product.api.plugin.plugins.nas.common;

import com.company.product.api.plugin.misc.HostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A file share as the NAS plugin mounts it: its path, protocol, login and mount options.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(callSuper = true, exclude = "password")
public class FileShareHostInfo extends HostInfo {

    private String username;
    private String password;
    private String path;
    private CONNECTION_TYPE connectionType;
    /**
     * Free text stored as given; nothing here parses or checks it.
     */
    private String advancedMountOptions;

    public FileShareHostInfo(String name, String username, String password, String path,
                             CONNECTION_TYPE connectionType, String advancedMountOptions) {
        super(name, null, null, null, null);
        this.username = username;
        this.password = password;
        this.path = path;
        this.connectionType = connectionType;
        this.advancedMountOptions = advancedMountOptions;
    }

    /**
     * The protocol the share is mounted with.
     */
    public enum CONNECTION_TYPE {
        CIFS,
        NFS
    }
}
