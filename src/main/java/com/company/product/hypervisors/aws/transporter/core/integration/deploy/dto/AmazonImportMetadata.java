/*
 * Plain Lombok holder with chained setters; its fields are what the package's JSON carries.
 */
package com.company.product.hypervisors.aws.transporter.core.integration.deploy.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * The metadata written, as JSON, into the information package of a transporter deployed on AWS:
 * the transporter's name, description and uuid, when the package was made and the version of
 * this layout.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AmazonImportMetadata {
    /**
     * Tells which layout the rest of the fields follow.
     */
    private int version;
    private DateTime created;
    private String uuid;
    private String name;
    private String description;
}
