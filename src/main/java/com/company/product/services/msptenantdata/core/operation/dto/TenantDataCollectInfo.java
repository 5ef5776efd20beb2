/*
 * Holds what the collector needs to know about one tenant: identifiers, name, remote and enabled
 * flags, state, last update time and the debug switch. It is built from a Tenant by create or
 * filled partly by the shorter constructors, whose unset fields keep Java defaults. Two instances
 * count as equal when their id matches, whatever the other fields hold.
 */
package com.company.product.services.msptenantdata.core.operation.dto;

import com.company.product.api.constants.ApiConstants.STATE;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.IdentifiableVid;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Accessors(chain = true)
public class TenantDataCollectInfo implements IdentifiableVid {

    @Getter
    @Setter
    private String vid;
    @Getter
    @Setter
    private Long id;
    @Getter
    @Setter
    private String uuid;
    @Getter
    @Setter
    private String name;
    @Getter
    @Setter
    private boolean remoteTenant;
    @Getter
    @Setter
    private boolean enabled;
    @Getter
    @Setter
    private STATE state;
    @Getter
    @Setter
    private DateTime lastUpdate;
    @Getter
    @Setter
    private boolean enabledDebugMode;

    /**
     * The vid comes from InventoryTypeService.toVid and the state is converted into the API STATE
     * type by DtoHelperService. The tenant and its state info must be non-null. Passing a null
     * lastUpdate marks the tenant for a first collect.
     */
    public static TenantDataCollectInfo create(Tenant tenant, DateTime lastUpdate, boolean enabledDebugMode) {
        return new TenantDataCollectInfo(tenant.getId(), tenant.getUuid(), InventoryTypeService.toVid(tenant),
                tenant.getName(), tenant.isRemoteTenant(), tenant.getStateInfo().getEnabled(),
                DtoHelperService.convertTo(STATE.class, tenant.getStateInfo().getState()),
                lastUpdate, enabledDebugMode);
    }

    /**
     * Leaves every other field at its default: null uuid, vid, state and lastUpdate, and false
     * flags. Such an instance reports isFirstCollect true and isInaccessible false.
     */
    public TenantDataCollectInfo(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public TenantDataCollectInfo(Long id, String uuid, String vid, String name, boolean remoteTenant, boolean enabled,
                                 STATE state, DateTime lastUpdate, boolean enabledDebugMode) {
        this.id = id;
        this.uuid = uuid;
        this.vid = vid;
        this.name = name;
        this.remoteTenant = remoteTenant;
        this.enabled = enabled;
        this.state = state;
        this.lastUpdate = lastUpdate;
        this.enabledDebugMode = enabledDebugMode;
    }

    /**
     * Same defaults as the two-argument constructor, with the uuid added.
     */
    public TenantDataCollectInfo(String uuid, Long id, String name) {
        this.uuid = uuid;
        this.id = id;
        this.name = name;
    }

    /**
     * A null state counts as accessible.
     */
    public boolean isInaccessible() {
        return state == STATE.INACCESSIBLE;
    }

    /**
     * True when no previous update time was recorded, which covers the shorter constructors and a
     * null lastUpdate passed to create.
     */
    public boolean isFirstCollect() {
        return lastUpdate == null;
    }

    /**
     * Identity rests on id alone, so it matches hashCode. Two instances with a null id are equal,
     * and changing the id of an instance held in a hash set breaks lookup.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        TenantDataCollectInfo that = (TenantDataCollectInfo) object;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
