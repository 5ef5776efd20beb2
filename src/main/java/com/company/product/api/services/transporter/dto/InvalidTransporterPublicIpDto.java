/*
 * Mutable Lombok bean whose chained setters return the same instance. publicPort is a boxed
 * Integer, so it can be null when no port is set.
 */
package com.company.product.api.services.transporter.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A transporter whose public address other tenants use too, with their names.
 */
@Data
@Accessors(chain = true)
public class InvalidTransporterPublicIpDto {

    private String vid;

    private String name;

    private String publicIp;

    private Integer publicPort;

    private List<String> tenantNames;
}
