/*
 * Answers a transporter ping: available tells whether it replied, and the remaining fields echo
 * the transporter's settings and reported identity, including a nested certificate detail.
 */
package com.company.product.api.services.transporter;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Whether a transporter answered, with what it reported: its version, uuid, certificate and the
 * settings it is added with; or the error when it didn't answer.
 */
@Data
@Accessors(chain = true)
public class PingTransporterResponseDto {

    public enum TYPE {
        GENERIC,
        AWS,
        UNIVERSAL,
        VMWARE,
        PHYSICAL,
        NUTANIX,
        VMAGENT,
        VMWARE_IO_FILTER_DAEMON
    }

    public enum LOGGING_LEVEL {
        AUTO,
        DEBUG
    }

    /**
     * Primitive, so it reads false when unset; the settings below are wrappers and stay null when
     * absent.
     */
    private boolean available;

    /**
     * Name of the connection error when the transporter didn't answer.
     */
    private String error;

    private Long id;

    private String name;

    private String description;

    private TYPE type;

    private String host;

    private Integer port;

    /**
     * The start and end of the data port range are separate nullable Integers, and nothing in this
     * class checks that start is not above end.
     */
    private Integer dataPortRangeStart;

    private Integer dataPortRangeEnd;

    private Integer loadFactor;

    private Integer additionalLoadFactor;

    private LOGGING_LEVEL loggingLevel;

    private Boolean preventModification;

    private Boolean proxyTransporter;

    private Boolean local;

    private String fingerprint;

    private String versionNumber;

    private String uuid;

    private String preSharedKey;

    /**
     * Whether the certificate of the transporter may be accepted without asking.
     */
    private boolean acceptTransCert;

    /**
     * Nested certificate fields as a CertificateDetailDto, beside the plain fingerprint string
     * above.
     */
    private CertificateDetailDto certificateDetailDto;
}
