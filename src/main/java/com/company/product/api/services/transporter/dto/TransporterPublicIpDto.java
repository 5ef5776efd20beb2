/*
 * One entry in CheckTransporterPublicIpPortRequest's list. publicPort is a boxed Integer, so an
 * entry may carry no port.
 */
package com.company.product.api.services.transporter.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The public address of a transporter.
 */
@Data
@Accessors(chain = true)
public class TransporterPublicIpDto {

    private String vid;

    private String publicIp;

    private Integer publicPort;
}
