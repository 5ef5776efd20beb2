/*
 * Describes the machine a savepoint came from and the transporter that reaches it. For the boolean
 * fields Lombok names the readers isWindows and isTransporterHasDirectConnectEnabled.
 */
package com.company.product.api.services.recovery.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The machine a savepoint was taken from and the transporter it is reached through.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FlrExtendedInfoDto {

    private String vmVid;

    private String transporterVid;

    private String ipAddress;

    private boolean windows;

    private boolean transporterHasDirectConnectEnabled;
}
