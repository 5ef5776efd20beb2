/*
 * A mutable request whose factories all lead into the collection form, which copies the VIDs into
 * a new ArrayList before setting the filter. The single-VID and array forms wrap their input in a
 * list first, and the object form turns the item into a VID through InventoryTypeService. Lombok
 * adds getters and chained setters for the other fields. The hand-written setVidList and
 * setItemList overloads keep the same chaining.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks which jobs refer to the given items, among their sources, targets or both (filter). A job
 * can be left out, the search can be kept to one job type, and the schedules can be left out of
 * the check.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GetDependentJobsRequest {
    private List<String> vidList;
    private Job excludeJob;
    private Job.FILTER_TYPE filter;
    private Job.TYPE filterJobType;
    private boolean excludeScheduleInfo;

    public static GetDependentJobsRequest create(String vid, Job.FILTER_TYPE filter) {
        // Wrapping the singleton in a new ArrayList keeps the stored list modifiable, which
        // Collections.singletonList alone would not be.
        return new GetDependentJobsRequest().setVidList(new ArrayList<>(Collections.singletonList(vid))).setFilter(filter);
    }

    public static GetDependentJobsRequest create(Collection<String> vids, Job.FILTER_TYPE filter) {
        return new GetDependentJobsRequest().setVidList(new ArrayList<>(vids)).setFilter(filter);
    }

    public static GetDependentJobsRequest create(String[] vids, Job.FILTER_TYPE filter) {
        // Arrays.asList keeps the array's order. The collection form then copies it, so later
        // changes to the array don't reach the request.
        return create(Arrays.asList(vids), filter);
    }

    /**
     * The item must have a VID: an Identifiable or an item that names its own VID.
     */
    public static GetDependentJobsRequest create(Object item, Job.FILTER_TYPE filter) {
        return create(InventoryTypeService.toVid(item), filter);
    }

    public GetDependentJobsRequest setVidList(List<String> vidList) {
        // Stores the caller's list itself, without the copy that the array overload makes.
        this.vidList = vidList;
        return this;
    }

    public GetDependentJobsRequest setVidList(String[] vids) {
        this.vidList = new ArrayList<>(Arrays.asList(vids));
        return this;
    }

    public GetDependentJobsRequest setItemList(List<? extends Identifiable> items) {
        this.vidList = InventoryTypeService.toVid(items);
        return this;
    }
}
