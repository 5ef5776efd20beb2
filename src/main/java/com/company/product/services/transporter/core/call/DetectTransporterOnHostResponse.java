/*
 * Result of looking for a transporter on a host. It holds a presence flag, the matching host
 * record, and the uuid, BIOS serial number, version, fingerprint and capability info, all set
 * through chained setters.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.api.plugin.features.transporter.model.CapabilityInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@Accessors(chain = true)
public class DetectTransporterOnHostResponse {

    private boolean presentOnHost;
    private TransporterHost transporterHost;
    private String uuid;

    private String biosSerialNumber;
    private String version;
    private String fingerprint;

    private CapabilityInfo capabilityInfo;
}
