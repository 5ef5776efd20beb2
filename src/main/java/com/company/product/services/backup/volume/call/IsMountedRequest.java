/*
 * SSH connection parameters (host, key, user, port) plus the encryption flag, filled through
 * chained setters before a mount check runs.
 */
package com.company.product.services.backup.volume.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Checks over SSH whether the repository's logical volume is there (and mounted, when it isn't
 * encrypted).
 */
@Getter
@Setter
@Accessors(chain = true)
public class IsMountedRequest {
    private String host;
    private String keyMaterial;
    private String userName;
    private int sshPort;
    private boolean encrypted;
}
