/*
 * Updates one stored replica AMI from EC2. It reads the AMI's discovery item and region in a read
 * closure, then lists the replica's savepoints through an EC2 client built from the item's keys
 * and the region uuid. It picks the newest savepoint, rediscovers its image and applies the result
 * in a single write closure. The EC2 client is closed before any write, and a stop listener that
 * reports stopped after the listing ends the run with nothing written.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshAmiRequest;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.hypervisors.aws.discovery.core.util.DiscoveryUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.DatetimeUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import software.amazon.awssdk.services.ec2.Ec2Client;

/**
 * Re-reads a replica AMI from EC2: the newest image of its replica and the savepoints (images)
 * that appeared since it was stored.
 */
@Component("AwsRefreshAmiOperation")
public class RefreshAmiOperation extends AbstractAwsDiscoveryOperation {

    /**
     * A replica with no image left is kept and marked NOT_FOUND.
     */
    public void run(RefreshAmiRequest request) throws AwsDiscoveryServiceException {
        try {
            final Ami ami = gr.reattach(request.getAmi());
            // The item and region are read inside the closure through a freshly reattached AMI,
            // then reattached again outside it before use.
            Pair<AwsDiscoveryItem, Region> info = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    Ami amiLocal = gr.reattach(ami);
                    return (T) new ImmutablePair(amiLocal.getDiscoveryItem(), amiLocal.getRegion());
                }
            });
            final AwsDiscoveryItem di = gr.reattach(info.getOne());
            final Region region = gr.reattach(info.getTwo());

            final List<Savepoint> savepoints;
            try (Ec2Client ec2 = AwsUtils.createAmazonEC2(di.getAccessKey(), di.getSecretAccessKey(), region.getUuid())) {
                savepoints = DiscoveryUtils.discoverSavepoints(ec2, ami.getReplicaUuid(), alerter);
            }
            // Checked only after the EC2 listing, so a stop can prevent the write but not the
            // listing.
            if (request.getStopListener() != null && request.getStopListener().isStopped()) {
                return;
            }

            // The newest image of the replica is the one the AMI shows.
            Savepoint newest = null;
            for (Savepoint savepoint : savepoints) {
                // isAfter is strict, so of two savepoints with the same creation time the first
                // listed is kept; of savepoints created at 10:00 and 11:00, the 11:00 one wins.
                if (newest == null || savepoint.getCreated().isAfter(newest.getCreated())) {
                    newest = savepoint;
                }
            }
            // With no savepoints, newest stays null, no image is asked for, and the write below
            // marks the AMI NOT_FOUND.
            final Ami discovered = newest == null ? null
                    : DiscoveryUtils.discoverImage(di, region.getUuid(), newest.getName(), DatetimeUtils.getCurrentDatetime());

            gr.write(() -> {
                // Reattached again inside the write closure, as the AMI from the start of the run
                // is carried across closures.
                Ami amiLocal = gr.reattach(ami);
                if (discovered == null) {
                    amiLocal.setUpdated(DatetimeUtils.getCurrentDatetime())
                            .setCondition(Hierarchical.CONDITION.NOT_FOUND);
                    return;
                }
                amiLocal
                        .setUuid(discovered.getUuid())
                        .setAmiId(discovered.getAmiId())
                        .setName(discovered.getName())
                        .setVirtualizationType(discovered.getVirtualizationType())
                        .setOriginInstanceId(discovered.getOriginInstanceId())
                        .setUpdated(discovered.getUpdated())
                        .setSize(discovered.getSize())
                        .setCondition(discovered.getCondition());
                // Savepoints are only appended, matched by uuid, as a refresh of the account does.
                List<String> known = amiLocal.getSavepoints().stream().map(Savepoint::getUuid).collect(Collectors.toList());
                // Existing savepoints are never removed or replaced; for example, stored uuids a
                // and b with discovered b and c append only c.
                for (Savepoint savepoint : savepoints) {
                    if (!known.contains(savepoint.getUuid())) {
                        amiLocal.getSavepoints().add(savepoint);
                    }
                }
                gr.save(amiLocal);
            });
        } catch (Throwable t) {
            // Failures from EC2, from either closure or from the write all surface as
            // AwsDiscoveryServiceException.
            throw new AwsDiscoveryServiceException(t);
        }
    }
}
