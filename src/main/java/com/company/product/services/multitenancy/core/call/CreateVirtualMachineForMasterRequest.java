/*
 * Carries the hypervisor type, local VM id and tenant UUID, which are fixed at construction, plus
 * two replica flags that callers set afterwards; only the flags have setters.
 */
package com.company.product.services.multitenancy.core.call;

import com.company.product.constants.CommonConstants;

public class CreateVirtualMachineForMasterRequest {
    private Long vmLocalId;
    private CommonConstants.HvType hvType;
    private String tenantUuid;
    /**
     * Both replica flags stay false until set, because the constructor leaves them untouched.
     */
    private boolean isReplica;
    private boolean isRealtimeReplica;


    /**
     * Arguments come hypervisor type first, then VM id, which differs from the field order.
     */
    public CreateVirtualMachineForMasterRequest(CommonConstants.HvType hvType, Long vmLocalId, String tenantUuid) {
        this.hvType = hvType;
        this.vmLocalId = vmLocalId;
        this.tenantUuid = tenantUuid;
    }

    public Long getVmLocalId() {
        return vmLocalId;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public String getTenantUuid() {
        return tenantUuid;
    }

    public boolean isReplica() {
        return isReplica;
    }

    public void setReplica(boolean replica) {
        isReplica = replica;
    }

    public boolean isRealtimeReplica() {
        return isRealtimeReplica;
    }

    public void setRealtimeReplica(boolean realtimeReplica) {
        isRealtimeReplica = realtimeReplica;
    }
}
