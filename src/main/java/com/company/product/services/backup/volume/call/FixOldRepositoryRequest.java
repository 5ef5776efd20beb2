/*
 * Carries the SSH connection details for that step as a mutable bean with chained setters; unset
 * fields stay null or 0.
 */
package com.company.product.services.backup.volume.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Closes the encrypted volume mapping that old versions left open on the transporter.
 */
@Getter
@Setter
@Accessors(chain = true)
public class FixOldRepositoryRequest {
    private String host;
    private String keyMaterial;
    private String userName;
    private int sshPort;
}
