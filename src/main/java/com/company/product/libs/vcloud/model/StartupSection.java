/*
 * Holder with only a getter for its list, so items are added to the returned list directly.
 */
package com.company.product.libs.vcloud.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.ToString;

/**
 * The start and stop order of the VMs of a vApp; the list is never null.
 */
@Getter
@ToString
public class StartupSection {

    private final List<StartupItem> startupItems = new ArrayList<>();
}
