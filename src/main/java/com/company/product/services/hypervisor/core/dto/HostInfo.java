/*
 * Mutable counts with chained setters. They are Integer objects that stay null until set, so a
 * reader must tell null apart from zero.
 */
package com.company.product.services.hypervisor.core.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A host of a platform as the support information counts it: its version, sockets and machines, and those protected by real-time replication.
 */
@Getter
@Setter
@Accessors(chain = true)
public class HostInfo {

    private String hwVersion;
    private Integer socketCount;
    private Integer vmCount;
    private Integer vmTemplateCount;
    private Integer socketCountForRtr;
    private Integer vmCountForRtr;
}
