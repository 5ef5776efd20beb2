/*
 * Request body for creating a NAS discovery item: name, connection type, transporter, share path,
 * credentials and extra mount options, all as plain strings.
 */
package com.company.product.api.hypervisors.nas.discovery.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CreateNasDiscoveryItemRequestDto {

    private String name;

    private String connectionType;

    private String transporterId;

    private String path;

    private String username;

    private String password;

    private String advancedMountOptions;
}
