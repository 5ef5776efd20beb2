/*
 * Manages stored AMI records and the EC2 images behind them. Lookups and removals of records go
 * through the GenericResolver. Destroy, savepoint removal and existence checks open a short-lived
 * Ec2Client built from the credentials of the region's discovery item. Passed entities are
 * reattached inside resolver read or write scopes before their region, discovery item or
 * savepoints are touched. Removing a savepoint means deregistering the image named by the
 * savepoint and deleting each EBS snapshot its block device mappings reference. Failures of public
 * methods surface as AmiServiceException wrapping the cause, except in getUsedSpaceInKb.
 */
package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.exception.AmiServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.hypervisors.aws.discovery.core.util.DiscoveryUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.DeleteSnapshotRequest;
import software.amazon.awssdk.services.ec2.model.DeregisterImageRequest;
import software.amazon.awssdk.services.ec2.model.DescribeImagesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeImagesResponse;
import software.amazon.awssdk.services.ec2.model.Image;

@Service
public class AmiService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Returns the single AMI record whose replicaUuid matches; any resolver failure is rethrown
     * wrapped in AmiServiceException.
     */
    public Ami getByReplicaUuid(String replicaUuid) throws AmiServiceException {
        try {
            return gr.getSingleByAttribute(Ami.class, null, "replicaUuid", replicaUuid);
        } catch (Throwable t) {
            throw new AmiServiceException(t);
        }
    }

    public Ami getByFailoverTargetVid(String instanceVid) throws AmiServiceException {
        try {
            return gr.getSingleByAttribute(Ami.class, null, "failoverTargetVid", instanceVid);
        } catch (Throwable t) {
            throw new AmiServiceException(t);
        }
    }

    public List<Ami> getByRegion(Region region) throws AmiServiceException {
        try {
            return gr.getMultipleByAttribute(Ami.class, null, "region", region);
        } catch (Throwable t) {
            throw new AmiServiceException(t);
        }
    }

    /**
     * Writable transaction that rolls back on any Throwable; the AMI is reattached first so its
     * savepoint collection can be changed and saved in that same transaction.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void addSavepoint(Ami ami, Savepoint savepoint) throws AmiServiceException {
        try {
            ami = gr.reattach(ami);
            ami.getSavepoints().add(savepoint);
            gr.save(ami);
        } catch (Throwable t) {
            throw new AmiServiceException(t);
        }
    }

    /**
     * Removes every savepoint image of the AMI, with its snapshots, from EC2 but leaves the stored
     * AMI and its savepoint list as they are; the loop goes on past a savepoint whose removal
     * returns false.
     */
    public void destroyAmi(Ami ami) throws AmiServiceException {
        try {

            // The client is closed by try-with-resources once all savepoints have been processed.
            try (Ec2Client ec2 = getAmazonEC2(ami)) {
                for (Savepoint savepoint : getSavepoints(ami)) {
                    removeSavepoint(ec2, savepoint.getName());
                }
            }

        } catch (Throwable t) {
            throw new AmiServiceException(t);
        }
    }

    /**
     * Removes every stored AMI sharing this AMI's replicaUuid, not only the passed instance; now
     * picks removeAndFlush over remove.
     */
    public void remove(Ami ami, boolean now) throws AmiServiceException {
        try {

            List<Ami> amiListToRemove = gr.getMultipleByAttribute(Ami.class, null, "replicaUuid", ami.getReplicaUuid());

            if (now) {
                gr.removeAndFlush(amiListToRemove);
            } else {
                gr.remove(amiListToRemove);
            }

        } catch (Throwable t) {
            throw new AmiServiceException(t);
        }
    }

    /**
     * Removes from EC2 the AMI's savepoints whose uuid is among the given ones, in the AMI's own
     * order, and stops at the first failure. Example: AMI holds A, B, C and candidates are A and
     * C; A succeeds, B is skipped, C fails, so [A] is returned and B, C stay on the AMI.
     */
    public List<String> removeSavepoints(Ami ami, final List<Savepoint> savepoints) throws AmiServiceException {
        try {

            try (Ec2Client ec2 = getAmazonEC2(ami)) {
                List<String> removedUuids = new ArrayList<>(savepoints.size());

                // A set of candidate uuids makes the membership check per savepoint a hash lookup.
                Set<String> candidateUuids = savepoints.stream().map(Savepoint::getUuid).collect(Collectors.toSet());

                List<Savepoint> amiSavepoints = getSavepoints(ami);
                // An explicit iterator is used so that iterator.remove can drop entries while the
                // list is walked.
                for (Iterator<Savepoint> iterator = amiSavepoints.iterator(); iterator.hasNext(); ) {
                    Savepoint sp = iterator.next();

                    if (!candidateUuids.contains(sp.getUuid())) {
                        continue;
                    }

                    // Breaking here leaves the failed and later savepoints on the AMI, so the
                    // returned list holds only confirmed removals.
                    if (!removeSavepoint(ec2, sp.getName())) {
                        break;
                    }

                    removedUuids.add(sp.getUuid());
                    iterator.remove();
                }

                // The trimmed list is saved back even when nothing was removed.
                ami.setSavepoints(amiSavepoints);
                gr.save(ami);

                return removedUuids;
            }


        } catch (Throwable t) {
            throw new AmiServiceException(t);
        }
    }

    /**
     * Treats the savepoint name as the EC2 image id. Returns true when the image and all its
     * snapshots were handled or the image no longer exists, false when a snapshot deletion failed
     * or another error occurred.
     */
    private boolean removeSavepoint(Ec2Client ec2, final String imageId) {
        try {
            alerter.l7info("aws.services.job.execution.savepoint.remove", imageId);

            DescribeImagesResponse describeImagesResult = ec2.describeImages(DescribeImagesRequest.builder().imageIds(imageId).build());
            if (describeImagesResult.images().size() > 0) {
                Image target = describeImagesResult.images().get(0);

                // Snapshot ids are gathered before deregistering, while the image's block device
                // mappings can still be read; mappings without an EBS snapshot are skipped.
                List<String> snapshots = target.blockDeviceMappings().stream()
                    .filter(bdm -> bdm.ebs() != null && bdm.ebs().snapshotId() != null)
                    .map(bdm -> bdm.ebs().snapshotId())
                    .collect(Collectors.toList());

                // A deregistration failure is only logged, and snapshot deletion is still
                // attempted.
                try {
                    ec2.deregisterImage(DeregisterImageRequest.builder().imageId(imageId).build());
                    alerter.l7info("aws.services.job.execution.savepoint.deregister.success", imageId);
                } catch (SdkException ex) {
                    alerter.error(ex);
                    alerter.l7warn("aws.services.job.execution.savepoint.deregister.failed", imageId);
                }

                // Each snapshot is tried even after one fails; with three snapshots and one
                // failure, the other two are still deleted and false is returned.
                boolean success = true;
                for (String snapshot : snapshots) {
                    try {
                        ec2.deleteSnapshot(DeleteSnapshotRequest.builder().snapshotId(snapshot).build());
                        alerter.l7info("aws.services.job.execution.savepoint.remove.snapshot.success", snapshot);
                    } catch (SdkException ex) {
                        alerter.l7warn("aws.services.job.execution.savepoint.remove.snapshot.failed", snapshot);
                        success = false;
                    }
                }

                return success;
            } else {
                // An image id that EC2 no longer describes counts as already removed.
                alerter.l7warn("aws.services.job.execution.savepoint.no.ami", imageId);
                return true;
            }

        } catch (Throwable t) {
            // A not-found error from EC2 also counts as removed; any other error is logged and
            // leads to false.
            if (AwsUtils.isAmiNotFoundException(t)) {
                alerter.l7warn("aws.services.job.execution.savepoint.no.ami.exception", imageId);
                return true;
            } else {
                alerter.error(t);
            }
        }

        return false;
    }

    /**
     * Checks EC2 rather than the database: true when discoverSavepoints finds at least one
     * savepoint for the AMI's replicaUuid.
     */
    public boolean exists(Ami ami) throws AmiServiceException {
        try {
            try (Ec2Client ec2 = getAmazonEC2(ami)) {
                return !DiscoveryUtils.discoverSavepoints(ec2, ami.getReplicaUuid(), alerter).isEmpty();
            }

        } catch (Throwable t) {
            throw new AmiServiceException(t);
        }
    }

    /**
     * Builds the client inside a read scope because the region and discovery item are reached
     * through the reattached AMI; the caller owns and must close the returned client.
     */
    private Ec2Client getAmazonEC2(final Ami ami) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {

            @Override
            public <T> T execute() throws Exception {
                Ami innerAmi = gr.reattach(ami);
                Region region = innerAmi.getRegion();
                AwsDiscoveryItem di = region.getDiscoveryItem();

                return (T) AwsUtils.createAmazonEC2(di.getAccessKey(), di.getSecretAccessKey(), region.getUuid());
            }
        });
    }

    /**
     * Returns the AMI's savepoint collection, loaded inside a read scope so it can be iterated
     * after the scope ends.
     */
    private List<Savepoint> getSavepoints(final Ami ami) throws Exception {
        return (List<Savepoint>) gr.readAndReturn(new ExecuteAndReturnClosure() {

            @Override
            public <T> T execute() throws Exception {
                Ami innerAmi = gr.reattach(ami);
                // Calling size forces the collection to load before the scope closes.
                innerAmi.getSavepoints().size();
                return (T) innerAmi.getSavepoints();
            }
        });
    }

    /**
     * Sums capacity over all disks of all savepoints; two savepoints with disks of 100 KB and of
     * 200 KB plus 50 KB give 350.
     */
    @Transactional(readOnly = true)
    public long getUsedSpaceInKb(Ami ami) {
        ami = gr.reattach(ami);

        long usedSpace = 0;

        for (Savepoint sp : ami.getSavepoints()) {
            for (Disk disk: sp.getVirtualDisks()) {
                usedSpace += disk.getCapacityInKb();
            }
        }

        return usedSpace;
    }

    /**
     * Counts AMIs in the region, using an alias restriction on the region association.
     */
    public int countDescendantsByRegion(Region region) throws AmiServiceException {
        try {
            return gr.getInstanceCount(Ami.class, Restriction.withAlias("region"), "region", region);

        } catch (Throwable t) {
            throw new AmiServiceException(t);
        }
    }
}
