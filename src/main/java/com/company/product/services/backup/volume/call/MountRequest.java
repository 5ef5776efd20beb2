/*
 * The same SSH parameters and encryption flag as the mount check, set by chained setters and read
 * when mounting.
 */
package com.company.product.services.backup.volume.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Mounts the repository's logical volume on the transporter over SSH.
 */
@Getter
@Setter
@Accessors(chain = true)
public class MountRequest {
    private String host;
    private String keyMaterial;
    private String userName;
    private int sshPort;
    private boolean encrypted;
}
