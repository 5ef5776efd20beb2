/*
 * Lombok bean with chained setters that carries the session, host, address, credentials and
 * recovery point ids along with the disk mapping. Nothing is checked or decoded here.
 */
package com.company.product.hypervisors.physical.bmr.core.call;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Opens a bare metal recovery session with the transporter running on the booted target machine.
 * The master password arrives Base64 encoded; the disk mapping maps source disk vids to target
 * device names.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateRecoverySessionRequest {

    private String sessionUuid;
    private String host;
    private String address;
    private String masterPassword;
    private String backupObjectVid;
    private String savepointVid;
    private Map<String, String> diskMapping;
}
