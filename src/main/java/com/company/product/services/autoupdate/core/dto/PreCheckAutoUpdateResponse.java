/*
 * Plain result holder for an auto update pre-check: the hosts that will not be updated, a total,
 * reason strings and an IO filter flag. Each is set through a setter that returns the object, so
 * calls can be chained; total may stay null, and hasIoFilter defaults to false.
 */
package com.company.product.services.autoupdate.core.dto;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;

public class PreCheckAutoUpdateResponse {

    private List<TransporterHost> wontUpdateList;
    private Integer total;
    private List<String> reasonList;
    private boolean hasIoFilter;


    public List<TransporterHost> getWontUpdateList() {
        return wontUpdateList;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show through the
     * getter.
     */
    public PreCheckAutoUpdateResponse setWontUpdateList(List<TransporterHost> wontUpdateList) {
        this.wontUpdateList = wontUpdateList;
        return this;
    }

    public Integer getTotal() {
        return total;
    }

    public PreCheckAutoUpdateResponse setTotal(Integer total) {
        this.total = total;
        return this;
    }

    public List<String> getReasonList() {
        return reasonList;
    }

    public PreCheckAutoUpdateResponse setReasonList(List<String> reasonList) {
        this.reasonList = reasonList;
        return this;
    }

    public boolean isHasIoFilter() {
        return hasIoFilter;
    }

    public PreCheckAutoUpdateResponse setHasIoFilter(boolean hasIoFilter) {
        this.hasIoFilter = hasIoFilter;
        return this;
    }
}
