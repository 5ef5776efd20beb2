/*
 * Holds the metadata entries of one object, filled through the list getEntries returns.
 */
package com.company.product.libs.vcloud.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.ToString;

/**
 * The metadata of an object; the list is never null.
 */
@Getter
@ToString
public class Metadata {

    private final List<MetadataEntry> entries = new ArrayList<>();
}
