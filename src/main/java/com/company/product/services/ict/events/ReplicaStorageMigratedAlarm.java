/*
 * Builds a job event for a replica whose storage changed. The event is keyed on the source object
 * and carries two optional payloads that are filled in after construction: the new storage vid and
 * the component mappings that moved. Both setters return this, so they chain directly onto the
 * constructor in either order. A payload that is never set reads back as null, so code reading the
 * event has to expect either one to be absent.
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
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;

import java.util.List;

/**
 * Raised when disks or the configuration file of the replica VM were migrated to other storages; applying it updates the mappings of the job.
 */
@EventObject(
    uuid = "D316B415C1F331050C5C3A1449158516",
    id = "ict.replica.storage.migrated",
    isTransient = false,
    unique = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class ReplicaStorageMigratedAlarm extends AbstractJobEvent implements ParameterAware {

    private Long objectId;
    private Long rParam;
    private String storageVid;
    // The setter stores the caller's list reference unchanged, so later edits to that list also
    // show through this event.
    private List<ComponentMapping> migratedComponentMappings;

    // job and source are dereferenced, so neither may be null; storageVid and the mappings are
    // left unset here.
    public ReplicaStorageMigratedAlarm(Job job, Identifiable source, String replicaName) {
        super();
        TypeInfo itemType = InventoryTypeService.getTypeInfoFromInstance(source);
        // LParam carries the item id and RParam its type UUID; together they identify the object.
        objectId = source.getId();
        rParam = itemType.getTypeUuid();

        // Only the job's id is kept, which ties the event to the job without holding the job
        // object.
        setJobInfo(EventJobInfo.create(job.getId()));
        // Only the source is related; the storages and mappings in the payload are not added as
        // related vids.
        setRelatedVids(InventoryTypeService.toVid(source));

        // replicaName fills the title, and the description receives replicaName followed by the
        // source's name.
        setL7Title("notification.ict.replica.storage.migrated.title", replicaName);
        setL7Description("notification.ict.replica.storage.migrated.text", replicaName, source.getName());
    }

    @Override
    public Long getLParam() {
        return objectId;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }

    /**
     * The storage that the replica's configuration file was migrated to, or null when it stayed.
     */
    public String getStorageVid() {
        return storageVid;
    }

    // Passing null leaves the event in the same state as never calling this, because the getter
    // then returns null.
    public ReplicaStorageMigratedAlarm setStorageVid(String storageVid) {
        this.storageVid = storageVid;
        return this;
    }

    /**
     * The mappings whose target disk was migrated to another storage.
     */
    public List<ComponentMapping> getMigratedComponentMappings() {
        return migratedComponentMappings;
    }

    // No copy and no null check are made, so an empty list and null stay distinct for whoever
    // reads the event.
    public ReplicaStorageMigratedAlarm setMigratedComponentMappings(List<ComponentMapping> migratedComponentMappings) {
        this.migratedComponentMappings = migratedComponentMappings;
        return this;
    }
}
