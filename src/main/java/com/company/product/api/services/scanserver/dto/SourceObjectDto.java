/*
 * Both parts are vids given as Strings; Lombok supplies the accessors and chained setters.
 */
package com.company.product.api.services.scanserver.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A backup to scan: its source object and savepoint.
 */
@Data
@Accessors(chain = true)
public class SourceObjectDto {

    private String sourceVid;

    private String savepointVid;
}
