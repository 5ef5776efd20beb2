/*
 * Collects what a transporter ping reports, such as uuid, fingerprint, certificate, version, host
 * and OS, plus an error code from the enum below. Lombok supplies an empty constructor and
 * chaining setters for filling it in.
 */
package com.company.product.services.transporter.core.call;

import java.security.cert.X509Certificate;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@NoArgsConstructor
@Accessors(chain = true)
public class PingTransporterResponse {

    private String uuid;
    private String fingerprint;
    private String masterPassword;
    /**
     * Uses the standard X509Certificate type, the same type PingTransporterWithKeyRequest takes.
     */
    private X509Certificate certificate;
    private String version;
    private String key;
    private String host;
    private String os;
    private TRANSPORTER_CONNECTION_ERROR error;

    /**
     * Groups network failures, certificate problems, proxy problems and version or identity
     * conflicts; EditTransporterResponse reuses this enum for its error field.
     */
    public enum TRANSPORTER_CONNECTION_ERROR {
        OTHER,
        HOST_UNREACHABLE,
        CONNECTION_REFUSED,
        RESPONSE_ABSENT,
        CERTIFICATE_NOT_YET_VALID,
        CERTIFICATE_EXPIRED,
        CA_CERTIFICATE_ABSENT,
        CERTIFICATE_CHAIN_FORGED,
        CERTIFICATE_FORGED,
        TRANSPORTER_PROXY_TIMEOUT,
        TRANSPORTER_PROXY_DISCONNECT,
        TRANSPORTER_PROXY_NOT_SECURE,
        TRANSPORTER_PROXY_INACCESSIBLE,
        TRANSPORTER_PROXY_FAIL_AUTHENTICATION,
        CERTIFICATE_CHANGED,
        OUT_OF_DATE,
        NO_INSTALLED_VM_AGENT,
        NEWER_VERSION,
        ID_ALREADY_EXISTED
    }
}
