/*
 * NetApp discovery item: DiscoveryItemDto plus host, port, user, protocol, volume and snapshot
 * counts, model and system version. Equality covers both the inherited fields and its own.
 */
package com.company.product.api.hypervisors.netapp.discovery.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class NetAppDiscoveryItemDto extends DiscoveryItemDto {

    private String host;

    private String username;

    /**
     * Integer here, while both request classes use int, so a read item can report a missing port
     * as null.
     */
    private Integer port;

    private ApiConstants.PROTOCOL_TYPE protocolType;

    private Integer volumeCount;

    private Integer snapshotCount;

    private String model;

    private String systemVersion;

    @Override
    public NetAppDiscoveryItemDto setVid(String vid) {
        super.setVid(vid);
        return this;
    }

    @Override
    public NetAppDiscoveryItemDto setName(String name) {
        super.setName(name);
        return this;
    }
}
