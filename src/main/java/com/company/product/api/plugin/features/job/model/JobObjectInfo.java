/*
 * A plain holder used by copy and replication jobs and reports. The no-argument constructor and
 * setters let it be filled after creation, and toString prints both fields.
 */
package com.company.product.api.plugin.features.job.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Names an object a job works on (a VM, a backup, a replica) by its identifier on the host and its
 * display name.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class JobObjectInfo {

    private String identifier;
    private String name;

    public JobObjectInfo(String identifier, String name) {
        this.identifier = identifier;
        this.name = name;
    }
}
