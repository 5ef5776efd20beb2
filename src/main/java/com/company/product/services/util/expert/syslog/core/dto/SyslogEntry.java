/*
 * Holds one event's name, tenant, title and description. The Lombok constructor takes them in that
 * field order.
 */
package com.company.product.services.util.expert.syslog.core.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An event as a JSON syslog message carries it.
 */
@Getter
@AllArgsConstructor
public class SyslogEntry {
    private String name;
    private String tenant;
    private String title;
    private String description;
}
