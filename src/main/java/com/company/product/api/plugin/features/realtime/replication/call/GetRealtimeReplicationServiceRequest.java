/*
 * Gathers what is needed to reach one real-time replication endpoint: its address, the identity
 * the service acts for, and the secret or fingerprint that secures the link. The type can be
 * filled through chained setters or through either constructor. Its string form leaves out the
 * key, fingerprint and host detector, so logging it shows only host, port and uuid.
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Asks for a service that talks to the I/O filter daemon or the journal service at the host and
 * port, secured with the pre-shared key or the certificate fingerprint. The uuid names the VM or
 * transporter the service acts for; the host detector finds the host again when the VM moves.
 */
@Getter
@Setter
@ToString(exclude = {"preSharedKey", "fingerprint", "hostDetector"})
@Accessors(chain = true)
@NoArgsConstructor
public class GetRealtimeReplicationServiceRequest {

    private String host;
    private int port;
    private String uuid;
    private byte[] preSharedKey;
    private byte[] fingerprint;
    // Stays null when the first constructor is used, so callers must not assume a detector is
    // present.
    private RealtimeReplicationService.HostDetector hostDetector;

    public GetRealtimeReplicationServiceRequest(String host, int port, String uuid, byte[] preSharedKey,
            byte[] fingerprint) {
        this.host = host;
        this.port = port;
        this.uuid = uuid;
        this.preSharedKey = preSharedKey;
        this.fingerprint = fingerprint;
    }

    // The parameter order differs from the other constructor, with the key second-to-third and the
    // uuid fifth. Two Strings and two byte arrays can be swapped without a compile error.
    public GetRealtimeReplicationServiceRequest(String host, int port, byte[] preSharedKey,
            RealtimeReplicationService.HostDetector hostDetector, String uuid, byte[] fingerprint) {
        this.host = host;
        this.port = port;
        this.preSharedKey = preSharedKey;
        this.hostDetector = hostDetector;
        this.uuid = uuid;
        this.fingerprint = fingerprint;
    }
}
