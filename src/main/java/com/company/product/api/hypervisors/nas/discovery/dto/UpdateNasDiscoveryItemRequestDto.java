/*
 * Request body for changing a NAS discovery item chosen by vid; it carries the same settings as
 * the create request plus vid and confirmed.
 */
package com.company.product.api.hypervisors.nas.discovery.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class UpdateNasDiscoveryItemRequestDto {

    private String vid;

    private String password;

    private Boolean confirmed;

    private String name;

    private String path;

    private String connectionType;

    private String transporterId;

    private String username;

    private String advancedMountOptions;
}
