/*
 * Names one object that has been removed, by its own plugin type and identifier and by those of
 * its parent. The fields match ReportObsoleteRequest, and all four are given at construction.
 */
package com.company.product.api.plugin.features.job.model.listeners.volatiles.call;

import com.company.product.api.plugin.factory.PluginConstants.PluginType;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Reports that an object a job created on a host has been removed.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ReportRemovalRequest {

    /**
     * The parent type and identifier scope the object identifier. Each field can be replaced later
     * with a chained setter.
     */
    private PluginType parentType;
    private String parentIdentifier;
    private PluginType objectType;
    private String identifier;

    public ReportRemovalRequest(PluginType parentType, String parentIdentifier, PluginType objectType, String identifier) {
        this.parentType = parentType;
        this.parentIdentifier = parentIdentifier;
        this.objectType = objectType;
        this.identifier = identifier;
    }
}
