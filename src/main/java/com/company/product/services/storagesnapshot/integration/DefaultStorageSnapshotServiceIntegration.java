/*
 * Stateless integration that answers every question with no support: no device types, a
 * notSupported result with no reason and no storage, no templates, and no-op mapping and removal
 * reports. Only extractSourceVmVid does any work, copying its input.
 */
package com.company.product.services.storagesnapshot.integration;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.storagesnapshot.call.GetSupportedStorageSnapshotResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * For the hypervisors without storage snapshots: nothing is supported and nothing is mapped.
 */
@Service
public class DefaultStorageSnapshotServiceIntegration implements StorageSnapshotServiceIntegration {

    @Override
    public List<CommonConstants.StorageSnapshotDeviceType> getDeviceTypeSupported() {
        // Collections.emptyList is immutable, so callers that add to the returned list get
        // UnsupportedOperationException.
        return Collections.emptyList();
    }

    @Override
    public GetSupportedStorageSnapshotResponse getSupportedStorageSnapshot(VirtualMachine vm) {
        // The result has a null reason and no storageVid, so hasStorageMapping is false.
        return GetSupportedStorageSnapshotResponse.notSupported();
    }

    @Override
    public GetSupportedStorageSnapshotResponse getSupportedStorageSnapshot(Job job, @N List<String> sourceVids) {
        return GetSupportedStorageSnapshotResponse.notSupported();
    }

    @Override
    public void reportRemovalSnapshotVolatileObject(Job job, VirtualMachine vm, String snapshotId) {
        // no storage snapshots, so no volatile snapshot objects
    }

    @Override
    public void scanMapping(DiscoveryItem discoveryItem) {
        // nothing to map
    }

    @Override
    public void removeMapping(DiscoveryItem discoveryItem) {
        // nothing mapped
    }

    @Override
    public boolean isAllSourceVmTemplate(JobRunContext jobRunContext) {
        // False for every context, including one with no source VMs.
        return false;
    }

    @Override
    public List<String> extractSourceVmVid(List<String> vids) {
        // Returns a new list with every given vid in order, unfiltered, so the caller may change
        // it; a null input gives an empty list.
        return vids == null ? new ArrayList<>() : new ArrayList<>(vids);
    }
}
