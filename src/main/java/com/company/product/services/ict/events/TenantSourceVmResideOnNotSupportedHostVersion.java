/*
 * Builds the tenant-side job event for a source VM on a host that fails a version check. It takes
 * the same constructor arguments as the non-tenant variant, but the related vids and both texts
 * are built from source alone. The constructor fixes the identity, the job link and the texts, and
 * the getters return the identity pair.
 */
package com.company.product.services.ict.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

/**
 * Raised for a tenant when a source VM resides on a host whose version is not supported; the host is not named to the tenant.
 */
@EventObject(
    uuid = "78759F3D699D5F0FC4D50FB8C92018AD",
    id = "ict.tenant.host.version.not.supported",
    isTransient = false,
    unique = true,
    supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class TenantSourceVmResideOnNotSupportedHostVersion extends AbstractJobEvent implements ParameterAware {

    private Long objectId;
    private Long rParam;

    // source is dereferenced for its type, id, vid and name, and job for its id, so neither may be
    // null.
    public TenantSourceVmResideOnNotSupportedHostVersion(Job job, Identifiable sourceCheck, Identifiable source) {
        super();
        TypeInfo itemType = InventoryTypeService.getTypeInfoFromInstance(source);
        // LParam carries the item id and RParam its type UUID; together they identify the object.
        objectId = source.getId();
        rParam = itemType.getTypeUuid();

        // Only the job's id is kept on the event.
        setJobInfo(EventJobInfo.create(job.getId()));
        // Only source is listed as related, whereas the non-tenant variant also lists sourceCheck.
        setRelatedVids(InventoryTypeService.toVid(source));

        // The title and the description both receive only the source's name.
        setL7Title("notification.ict.tenant.host.version.not.supported.title", source.getName());
        setL7Description("notification.ict.tenant.host.version.not.supported.text", source.getName());
    }

    // Returns the source's id captured at construction.
    @Override
    public Long getLParam() {
        return objectId;
    }

    // Returns the type UUID resolved from source.
    @Override
    public Long getRParam() {
        return rParam;
    }
}
