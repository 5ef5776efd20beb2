/*
 * Pairs two strings, mpwd and infos, with Lombok accessors, equals and toString covering both.
 */
package com.company.product.api.hypervisors.physical.bmr.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class BmrModeInfoDto {

    private String mpwd;

    private String infos;
}
