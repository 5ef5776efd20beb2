/*
 * Inputs for building a direct-connect transporter package: target file, address, port, app
 * password, fingerprint and tenant id. Lombok @Data supplies chained accessors.
 */
package com.company.product.services.transporter.core.call;

import java.io.File;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CreateActiveDirectConnectTransporterPackageRequest {

    private File file;
    private String ipAddress;
    private int port;
    private String activeDcAppPassword;
    private String fingerprint;
    private String tenantUuid;
}
