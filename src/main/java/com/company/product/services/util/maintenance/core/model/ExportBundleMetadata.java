/*
 * Lombok data class: getters, setters that return this for chaining, equals, hashCode and toString
 * are all generated.
 */
package com.company.product.services.util.maintenance.core.model;

import com.company.product.services.util.version.model.ProductVersion;

import java.util.List;

import org.joda.time.DateTime;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * What an export bundle holds (its metadata.txt): its format, the product and installation it
 * came from, when it was made, and its tenants.
 */
@Data
@Accessors(chain = true)
public class ExportBundleMetadata {

    private String uuid;
    private int formatVersion;
    private ProductVersion productVersion;
    private DateTime created;
    private String deploymentUuid;
    /**
     * Starts as false rather than null; as a Boolean it can still be set to null.
     */
    private Boolean mtEnabled = false;
    private String currentTenant;
    /**
     * Null until set; nothing here creates the list.
     */
    private List<String> tenantsPresent;
    /**
     * The maintenance end date of the license, epoch milliseconds.
     */
    private Long med;
    private String licenseUuid;
    private String databaseType;
}
