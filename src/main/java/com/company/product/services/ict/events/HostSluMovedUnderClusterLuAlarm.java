/*
 * Builds a non-transient, non-unique job event reporting that a host moved into a cluster. The
 * constructor resolves the cluster's inventory type and stores the cluster's id and type UUID as
 * the event's L and R parameters. It then links the event to the job and to the vids of both the
 * host and the cluster, and sets the title and description keys with the names as arguments.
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
 * Raised when a source host of the job was moved into a cluster, which the job uses from now on.
 */
@EventObject(
    uuid = "4B6411342BA05D3887599B2235843A57",
    id = "ict.host.moved.under.cluster",
    isTransient = false,
    unique = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class HostSluMovedUnderClusterLuAlarm extends AbstractJobEvent implements ParameterAware {

    private Long objectId;
    private Long rParam;

    public HostSluMovedUnderClusterLuAlarm(Job job, Identifiable host, Identifiable cluster) {
        super();
        // The type is taken from the cluster, not from the host, so the parameters identify the
        // cluster.
        TypeInfo itemType = InventoryTypeService.getTypeInfoFromInstance(cluster);
        // LParam carries the item id and RParam its type UUID; together they identify the object.
        objectId = cluster.getId();
        rParam = itemType.getTypeUuid();

        // Only the job id is used, so job must not be null.
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(host), InventoryTypeService.toVid(cluster));

        // The title takes only the host name. The description takes the host name and then the
        // cluster name, in that order.
        setL7Title("notification.ict.host.moved.under.cluster.title", host.getName());
        setL7Description("notification.ict.host.moved.under.cluster.text", host.getName(), cluster.getName());
    }

    @Override
    public Long getLParam() {
        return objectId;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
