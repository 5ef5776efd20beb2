/*
 * Identifies one tenant agenda entry that can be deleted, by vid, schedule id, agenda type,
 * repository maintenance subtype and item execution id. Chained setters return the instance, so an
 * empty object can be filled in one expression.
 */
package com.company.product.services.msptenantdata.tenantagenda.core.call;

import com.company.product.services.msptenantdata.tenantagenda.core.model.TenantAgenda;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
public class TenantAgendaDeletableInfo {

    @Setter
    @Getter
    private String vid;
    @Setter
    @Getter
    private Long jobSchId;
    @Setter
    @Getter
    private TenantAgenda.TYPE type;
    @Setter
    @Getter
    private TenantAgenda.SCHEDULE_REPO_MAINTENANCE_TYPE repoMaintenanceType;
    @Setter
    @Getter
    private Long idItemExecution;

    /**
     * The subType argument is stored as repoMaintenanceType.
     */
    public TenantAgendaDeletableInfo(String vid, Long jobSchId, TenantAgenda.TYPE type,
                                     TenantAgenda.SCHEDULE_REPO_MAINTENANCE_TYPE subType, Long idItemExecution) {
        this.vid = vid;
        this.jobSchId = jobSchId;
        this.type = type;
        this.repoMaintenanceType = subType;
        this.idItemExecution = idItemExecution;
    }

    /**
     * Leaves every field null, for callers that fill it through the chained setters.
     */
    public TenantAgendaDeletableInfo() {
    }
}
