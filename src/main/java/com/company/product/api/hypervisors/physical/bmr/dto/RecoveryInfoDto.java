/*
 * Input shared by the BmrManagement session, recover and status calls: target host and address,
 * disk mappings, and session, savepoint and backup object references.
 */
package com.company.product.api.hypervisors.physical.bmr.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class RecoveryInfoDto {

    private String host;

    private String ipAddress;

    private String infos;

    private String masterPassword;

    /**
     * Null until set; the setter keeps the given list as is.
     */
    private List<DiskMappingInfoDto> diskMappingInfoDtos;

    private String sessionUuid;

    private String savepointVid;

    private String backupObjectVid;
}
