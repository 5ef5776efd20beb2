/*
 * Holds the mail forward of recovered items for the recovery activity: recipients, subject, body
 * and the items with their packing and encoding settings. Lombok generates the getters, a toString
 * of all fields, and setters that return this for chaining.
 */
package com.company.product.services.flr.core.events.dto;

import com.company.product.api.services.recovery.call.FileRecoverPathObjects;
import com.company.product.services.flr.core.call.ItemDownloadRequest;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A forward of recovered items by mail, as the recovery activity keeps it.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class ForwardRequestDto {

    private String to;
    private String cc;
    private String subject;
    private String body;
    private List<String> names;
    private List<String> paths;
    private List<FileRecoverPathObjects> pathObjects;
    /**
     * Boxed; null when not set, separate from false.
     */
    private Boolean pack;
    private Map<String, String> options;
    private ItemDownloadRequest.ENCODING encoding;
}
