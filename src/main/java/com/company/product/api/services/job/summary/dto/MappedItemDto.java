/*
 * Describes one side of a job object's mapping: identity, sizes, parent, power state, connection,
 * networks, storages and savepoint figures. It implements MappedItem and is paired with another
 * instance in JobObjectSummaryDto. Its one method builds the parent path by putting a name in
 * front of the current parentName, so the final text depends on the order of the calls.
 */
package com.company.product.api.services.job.summary.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.MappedItem;

import java.util.Collection;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * An item on one side of a job object's mapping: its size, parent, power state, networks and
 * storages, and its savepoints.
 */
@Data
@Accessors(chain = true)
public class MappedItemDto implements MappedItem {

    private String vid;
    private String name;
    private String subType;
    /**
     * sizeKb and allocatedKb are in KB, like the source sizes in JobInfoDto.
     */
    private long sizeKb;
    private long allocatedKb;
    private ApiConstants.JOB_OBJECT_POWER_STATE powerState;
    private String parentVid;
    private String parentName;
    private String diVid;
    private String diName;
    private String hostnameOrIp;
    private String path;
    private String connectionType;
    /**
     * These collections are stored as given and are null when not set.
     */
    private Collection<String> networks;
    private Collection<String> storages;
    private DateTime savepointTimestamp;
    private int savepointCount;
    private DateTime lastSavepointTimestamp;
    private String localizedLastSavepointBackupType;
    private long journalSize;
    private int rpo;
    private int selectedItemsCount;

    /**
     * Puts a name in front of the parent name, for example an account before the region.
     */
    public MappedItemDto addToParentName(String name) {
        // With no parent name the given name becomes the parent name; otherwise it is put in front
        // with " > ". For example, "Region" followed by a call with "Account" gives "Account >
        // Region", so the last call made ends up leftmost.
        parentName = parentName == null ? name : name + " > " + parentName;
        return this;
    }
}
