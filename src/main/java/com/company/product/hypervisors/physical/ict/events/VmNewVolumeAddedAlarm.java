/*
 * Describes a unique, persistent job alarm, id ict152, raised for a volume newly seen on a
 * machine. The volume vid is computed once and parsed back into its type name and object id, and
 * these give the two ParameterAware values. The vids of both the machine and the volume are
 * attached as related items.
 */
package com.company.product.hypervisors.physical.ict.events;

import com.company.product.dto.Pair;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.Volume;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A9E9ED33A505A6F013A505A6F4F0021", id = "ict152", isTransient = false, unique = true, supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class VmNewVolumeAddedAlarm extends AbstractJobEvent implements ParameterAware {

    private String volumeVid;
    private Long objectId;
    private Long rParam;

    public VmNewVolumeAddedAlarm(Job job, Volume volume, Identifiable vm, JobTypeDescriptor descriptor){
        // Kept as a field so that getVolumeVid returns the same vid that was attached to the
        // event.
        volumeVid = InventoryTypeService.toVid(volume);
        // Parsing the vid just built gives the inventory type name as the first element and the
        // object id as the second.
        Pair<String,Long> volumeInfo = InventoryTypeService.fromVid(volumeVid);
        objectId = volumeInfo.getTwo();
        // The type name taken from the vid is mapped to its type UUID.
        rParam = InventoryTypeService.getTypeInfoFromTypeName(volumeInfo.getOne()).getTypeUuid();

        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(vm), volumeVid);
        setL7Title("notification.ict152.title", new Object[]{vm.getName(), descriptor.getSourceObject(false)});
        // The description text takes no arguments.
        setL7Description("notification.ict152.text", new Object[]{});
    }

    public String getVolumeVid() {
        return volumeVid;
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
