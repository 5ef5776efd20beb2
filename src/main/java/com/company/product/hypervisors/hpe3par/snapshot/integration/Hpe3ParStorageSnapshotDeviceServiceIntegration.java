package com.company.product.hypervisors.hpe3par.snapshot.integration;

import com.company.product.services.storagesnapshot.integration.DefaultStorageSnapshotDeviceServiceIntegration;

import org.springframework.stereotype.Service;

/**
 * Storage snapshots on HPE 3PAR arrays. The 3PAR discovery keeps only the counts of an array's
 * volumes and virtual copies, no volumes that a datastore could be mapped to, so like the default
 * device it maps nothing and refuses snapshots and exports.
 */
@Service
public class Hpe3ParStorageSnapshotDeviceServiceIntegration extends DefaultStorageSnapshotDeviceServiceIntegration {
}
