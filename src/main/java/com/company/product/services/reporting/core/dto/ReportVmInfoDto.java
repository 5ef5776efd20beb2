/*
 * Carries one VM's report data: its identity, an icon and its position, a free-form property map,
 * screenshot references, the latest save point time and a run state from the nested enum. Setters
 * return the object so calls can be chained.
 */
package com.company.product.services.reporting.core.dto;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Accessors(chain = true)
@Getter
@Setter
public class ReportVmInfoDto {
    private String id;
    private String name;
    private String icon;
    private int iconPos;
    private String screenshotName;
    private String screenshotPath;
    private String screenshotId;
    private Map<String, Object> properties;
    private STATE lrState;
    private DateTime lastSavePoint;

    /**
     * This constructor takes every field, so the class has no no-argument constructor. Here
     * screenshotPath comes before screenshotName, unlike the field order, and state is stored in
     * lrState.
     */
    public ReportVmInfoDto(String id,
                           String name,
                           String icon,
                           int iconPos,
                           Map<String, Object> properties,
                           String screenshotPath,
                           String screenshotName,
                           String screenshotId,
                           DateTime lastSavePoint,
                           STATE state) {
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.iconPos = iconPos;
        this.properties = properties;
        this.screenshotName = screenshotName;
        this.screenshotPath = screenshotPath;
        this.screenshotId = screenshotId;
        this.lastSavePoint = lastSavePoint;
        this.lrState = state;
    }

    /**
     * These are the possible values of lrState, set through the constructor or its setter.
     */
    public enum STATE {
        SCHEDULED,
        DEMAND,
        WAITING,
        RUNNING,
        STOPPED,
        FAILED,
        SUCCEEDED,
        SKIPPED;
    }
}
