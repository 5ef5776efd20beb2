/*
 * Carries the MSP's name and contact e-mail, phone and website for an update.
 */
package com.company.product.api.services.msp.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Name and contact details of the MSP.
 */
@Data
@Accessors(chain = true)
public class UpdateMspContactInfoDto {

    private String name;

    private String contactEmail;

    private String contactPhone;

    private String website;
}
