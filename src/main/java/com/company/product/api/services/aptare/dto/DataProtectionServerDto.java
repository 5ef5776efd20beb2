/*
 * A plain carrier: Lombok @Data supplies accessors and value equality, and each chained setter
 * returns the instance.
 */
package com.company.product.api.services.aptare.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The product that answers the collector: its name, version and time zone.
 */
@Data
@Accessors(chain = true)
public class DataProtectionServerDto {

    private String category;
    private String version;
    private String timeZone;
}
