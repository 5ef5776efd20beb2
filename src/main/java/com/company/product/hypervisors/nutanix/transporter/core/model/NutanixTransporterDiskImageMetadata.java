package com.company.product.hypervisors.nutanix.transporter.core.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * What a transporter disk image records about itself in its description, as JSON: the product
 * version it belongs to and the checksum of the disk it was made from. An image is reused when
 * both match.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class NutanixTransporterDiskImageMetadata {

    private String version;

    private String imageChecksum;
}
