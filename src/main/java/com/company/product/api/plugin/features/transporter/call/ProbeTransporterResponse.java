/*
 * Answers a transporter probe, either with everything the transporter reported or, through the
 * error constructor, only with why it was unavailable.
 */
package com.company.product.api.plugin.features.transporter.call;

import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.CapabilityInfo;

import java.security.cert.X509Certificate;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * What a probed transporter reported: its UUID, BIOS serial number, version, certificate and its
 * fingerprint, and capabilities; or, when it was not available, the connection error.
 */
@Getter
@Setter
@ToString(exclude = {"certificate"})
@Accessors(chain = true)
public class ProbeTransporterResponse {

    private String uuid;
    // Always false when the error constructor is used; the full constructor takes it as given.
    private boolean available;
    private TransporterConstants.TRANSPORTER_CONNECTION_ERROR error;
    private String biosSerialNumber;
    private String version;
    private String fingerprint;
    private CapabilityInfo capabilityInfo;
    // Left out of toString, which still prints the fingerprint.
    private X509Certificate certificate;
    private String responseDetails;

    // Takes every field in order; there is no no-argument constructor, so one of the two
    // constructors must be used.
    public ProbeTransporterResponse(String uuid, boolean available, TransporterConstants.TRANSPORTER_CONNECTION_ERROR error,
                                    String biosSerialNumber, String version, String fingerprint, CapabilityInfo capabilityInfo,
                                    X509Certificate certificate, String responseDetails) {
        this.uuid = uuid;
        this.available = available;
        this.error = error;
        this.biosSerialNumber = biosSerialNumber;
        this.version = version;
        this.fingerprint = fingerprint;
        this.capabilityInfo = capabilityInfo;
        this.certificate = certificate;
        this.responseDetails = responseDetails;
    }

    // Leaves uuid, version, fingerprint, capabilities and certificate null, so read available or
    // error before them.
    public ProbeTransporterResponse(TransporterConstants.TRANSPORTER_CONNECTION_ERROR error) {
        this.available = false;
        this.error = error;
    }
}
