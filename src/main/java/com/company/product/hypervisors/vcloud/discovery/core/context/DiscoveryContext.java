/*
 * Holds one discovery pass's findings so the steps of that pass can look up what earlier steps
 * found. Every map is final and starts empty, but its contents are not: Lombok generates getters
 * that return the maps themselves, and callers fill them through those. Each map is keyed by a
 * string id, so a second put with the same key replaces the earlier value. The HashMaps have no
 * synchronization of their own.
 */
package com.company.product.hypervisors.vcloud.discovery.core.context;

import com.company.product.hypervisors.vcloud.discovery.core.model.Organization;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VappNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirector;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.services.core.annotations.N;
import com.company.product.utils.DatetimeUtils;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import org.joda.time.DateTime;

/**
 * What one discovery pass of a vCloud Director has found so far. The timestamp is taken when the
 * pass starts: items stored by it are newer, so items older than it were not seen.
 */
@Getter
public class DiscoveryContext {

    private final VcloudDiscoveryItem vcloudDiscoveryItem;

    private final VcloudDirector vcloudDirector;

    /**
     * Fixed when the context is constructed, so a context built well before its work begins dates
     * the pass from construction.
     */
    private final DateTime timestamp = DatetimeUtils.getCurrentDatetime();

    /**
     * The enabled vCenters, by the uuid vCloud knows them by.
     */
    private final Map<String, VirtualCenter> virtualCenters = new HashMap<>();

    private final Map<String, Organization> organizations = new HashMap<>();

    private final Map<String, VirtualDatacenter> virtualDatacenters = new HashMap<>();

    private final Map<String, Vapp> vapps = new HashMap<>();

    private final Map<String, VappNetwork> vappNetworks = new HashMap<>();

    private final Map<String, VirtualMachine> virtualMachines = new HashMap<>();

    /**
     * Only stores both references; subclasses add no state, so every kind of pass shares these
     * maps and this timestamp.
     */
    public DiscoveryContext(VcloudDiscoveryItem vcloudDiscoveryItem, @N VcloudDirector vcloudDirector) {
        this.vcloudDiscoveryItem = vcloudDiscoveryItem;
        this.vcloudDirector = vcloudDirector;
    }
}
