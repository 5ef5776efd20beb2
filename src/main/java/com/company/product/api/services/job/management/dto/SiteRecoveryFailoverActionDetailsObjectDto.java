/*
 * Maps one source item of a failover step to its target, with a savepoint vid, an optional
 * selected realtime recovery point, target and cloud settings, re-IP options and per-component
 * mappings.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * An item that a failover step recovers, and where it goes.
 */
@Data
@Accessors(chain = true)
public class SiteRecoveryFailoverActionDetailsObjectDto {

    private Long id;
    private Integer position;
    private String savepointVid;
    private RealtimeRecoveryPointDto selectedRealtimeRecoveryPoint;
    private String sourceVid;
    private String credentialVid;
    private String targetName;
    private String targetVid;
    private String parentContainerSourceVid;
    private String targetLuVid;
    private String targetStorageVid;
    private Boolean launchIntoEc2Classic;
    private String targetInstanceType;
    private String targetInstanceAccessType;
    private String targetVpcVid;
    private String targetKeyPairVid;
    private Boolean reipEnabled;
    private String reipCredentialVid;
    /**
     * mappings uses the typed failover subclass of ComponentMappingDto.
     */
    private SiteRecoveryFailoverActionDetailsObjectComponentMappingDto[] mappings;
    /**
     * plannedForRemoval is primitive, so it reads false unless set.
     */
    private boolean plannedForRemoval;
}
