/*
 * Identifies one agenda entry that may be deleted, by vid, job schedule id, type, maintenance kind
 * or execution id.
 */
package com.company.product.api.services.msptenantdata.tenantagenda.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Identifies an agenda entry that the MSP may delete.
 */
@Data
@Accessors(chain = true)
public class TenantAgendaDeletableDto {

    /**
     * Same constants as the enums in TenantAgendaCollectInfoDto; they are separate types, so
     * values cross only by name.
     */
    public enum TYPE {
        JOB,
        AUTO_UPDATE,
        REPO_MAINTENANCE,
        SELF_BACKUP
    }

    public enum SCHEDULE_REPO_MAINTENANCE_TYPE {
        SELF_HEAL,
        SPACE_RECLAIM,
        VERIFICATION
    }

    private String vid;

    private Long jobSchId;

    private TYPE type;

    private SCHEDULE_REPO_MAINTENANCE_TYPE repoMaintenanceType;

    private Long idItemExecution;
}
