/*
 * An unchangeable value holding a job object's source details, so later code needs no further
 * lookup of the source item. It serves both as an Identifiable and as an IdentifiableVid.
 */
package com.company.product.services.job.run.processing.action.job.createExecutionSteps;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableVid;

/**
 * What a job run keeps of a job object's source: its vid, name, id, hypervisor type, and whether
 * it is the child of another job object. The values are fixed when the step is created. Events and
 * log prefixes take it in place of the source item.
 */
public class SourceObjectInfo implements Identifiable, IdentifiableVid {

    private final String vid;
    private final String name;
    private final Long id;
    private final CommonConstants.HvType hvType;
    private final boolean isChild;

    /**
     * No argument is checked, so vid, name, id and hvType may all be null.
     */
    public SourceObjectInfo(String vid, String name, Long id, CommonConstants.HvType hvType, boolean isChild) {
        this.vid = vid;
        this.name = name;
        this.id = id;
        this.hvType = hvType;
        this.isChild = isChild;
    }

    @Override
    public String getVid() {
        return vid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Long getId() {
        return id;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public boolean getIsChild() {
        return isChild;
    }

    /**
     * Log prefixes show the source as "vid (name)".
     */
    @Override
    public String toString() {
        // A null vid or name appears as the text null; for example, a null name gives "vid
        // (null)".
        return vid + " (" + name + ")";
    }
}
