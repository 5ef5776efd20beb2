/*
 * Holds the settings for preparing an installer download; @Data adds getters, setters, equals,
 * hashCode and toString over all six fields.
 */
package com.company.product.services.transporter.core.call;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@NoArgsConstructor
@Accessors(chain = true)
public class PrepareActiveDirectConnectInstallerForDownloadRequest {

    private String enable;
    private String ipAddress;
    private int port;
    private boolean windowsOs;
    private String activeDcAppPassword;
    private Long userId;
}
