/*
 * One folder in a NAS folder listing, with its name and its modified date and time as separate
 * strings.
 */
package com.company.product.api.hypervisors.nas.discovery.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class NasFolderItemDto {

    private String folderName;

    private String modifiedDate;

    private String modifiedTime;
}
