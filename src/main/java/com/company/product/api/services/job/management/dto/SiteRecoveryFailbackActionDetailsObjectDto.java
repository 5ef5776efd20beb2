/*
 * Maps one source item, and the savepoint it is brought back from, to its target name, location,
 * storage and cloud settings. It also holds an optional re-IP credential and per-component
 * mappings.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * An item that a failback step brings back, and where it goes.
 */
@Data
@Accessors(chain = true)
public class SiteRecoveryFailbackActionDetailsObjectDto {

    private Long id;
    private Integer position;
    private String savepointVid;
    private String sourceVid;
    private String credentialVid;
    private String targetName;
    private String targetVid;
    private String parentContainerSourceVid;
    private String targetLuVid;
    private String targetStorageVid;
    private String targetInstanceType;
    private String targetVpcVid;
    private String targetKeyPairVid;
    private Boolean reipEnabled;
    private String reipCredentialVid;
    /**
     * mappings uses the raw ComponentMappingDto type, unlike the failover object, which uses a
     * typed subclass.
     */
    private ComponentMappingDto[] mappings;
}
