/*
 * Serves counts and lookups of stored Ec2Instance rows, and asks EC2 directly whether one instance
 * still exists or is running. Store lookups go through getMultipleByAttribute and
 * getInstanceCount, some of them inside a read closure. exists and isRunning share describe, which
 * gets a client from getAmazonEC2 built from the instance's region and that region's discovery
 * item, closes it after one DescribeInstances call, and turns an unknown id into null.
 */
package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.exception.Ec2InstanceServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.configuration.ConfigurationInfoService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesResponse;
import software.amazon.awssdk.services.ec2.model.Instance;
import software.amazon.awssdk.services.ec2.model.InstanceStateName;
import software.amazon.awssdk.services.ec2.model.Reservation;

/**
 * Looks up the stored EC2 instances and asks EC2 about the state of one. Public methods wrap any
 * failure in Ec2InstanceServiceException.
 */
@Service
public class Ec2InstanceService {

    @Autowired
    private GenericResolver gr;

    /**
     * Provides the EC2 instance id of the machine this code runs on; only getLocalEc2InstanceId
     * uses it.
     */
    @Autowired
    private ConfigurationInfoService configurationInfoService;

    public Ec2Instance getById(Long id) throws Ec2InstanceServiceException {
        try {
            // Loads by the stored row id, not by the EC2 instance id.
            return gr.get(Ec2Instance.class, id);
        } catch (Throwable t) {
            throw new Ec2InstanceServiceException(t);
        }
    }

    public List<Ec2Instance> getByRegion(Region region) throws Ec2InstanceServiceException {
        try {
            return gr.getMultipleByAttribute(Ec2Instance.class, null, Ec2Instance.COLUMN_REGION, region);
        } catch (Throwable t) {
            throw new Ec2InstanceServiceException(t);
        }
    }

    public List<Ec2Instance> getByName(String name) throws Ec2InstanceServiceException {
        try {
            // Exact match on the name column, so several instances sharing a name are all
            // returned.
            return gr.getMultipleByAttribute(Ec2Instance.class, null, Ec2Instance.COLUMN_NAME, name);
        } catch (Throwable t) {
            throw new Ec2InstanceServiceException(t);
        }
    }

    public int countDescendantsByRegion(Region region) throws Ec2InstanceServiceException {
        try {
            // Counts, rather than loads, the instances whose region column is the given region.
            return gr.getInstanceCount(Ec2Instance.class, null, Ec2Instance.COLUMN_REGION, region);
        } catch (Throwable t) {
            throw new Ec2InstanceServiceException(t);
        }
    }

    /**
     * The instances of every region of the account.
     */
    public int getInstanceCount(AwsDiscoveryItem di) throws Ec2InstanceServiceException {
        try {
            // Counts through the region alias, following region.discoveryItem, so instances in
            // every region of the item are included.
            return gr.getInstanceCount(Ec2Instance.class, Restriction.withAlias(Ec2Instance.COLUMN_REGION), "region.discoveryItem", di);
        } catch (Throwable t) {
            throw new Ec2InstanceServiceException(t);
        }
    }

    /**
     * The instances of all accounts.
     */
    public int getDiscoveredInstanceCount() throws Ec2InstanceServiceException {
        try {
            // The count runs inside a read closure and is returned through its generic result.
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T) gr.getInstanceCount(Ec2Instance.class);
                }
            });
        } catch (Throwable t) {
            throw new Ec2InstanceServiceException(t);
        }
    }

    /**
     * The id of the stored instance this product runs on, when it runs on an EC2 instance that
     * was discovered; otherwise null.
     */
    public Long getLocalEc2InstanceId() throws Ec2InstanceServiceException {
        try {
            final String instanceId = configurationInfoService.getLocalEc2InstanceId();
            // A null id and an empty id both mean there is no local instance to look up, so no
            // query runs.
            if (instanceId == null || instanceId.isEmpty()) {
                return null;
            }
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    List<Ec2Instance> instances = gr.getMultipleByAttribute(Ec2Instance.class, null, Ec2Instance.COLUMN_INSTANCE_ID, instanceId);
                    // When several rows share the instance id, the first one returned is used; no
                    // rows gives null.
                    return (T) (instances.isEmpty() ? null : instances.get(0).getId());
                }
            });
        } catch (Throwable t) {
            throw new Ec2InstanceServiceException(t);
        }
    }

    /**
     * The vids of the instance's region and of everything above it.
     */
    @Transactional(readOnly = true)
    public Set<String> collectParents(Ec2Instance instance) throws Ec2InstanceServiceException {
        try {
            // A HashSet, so repeated vids collapse and the order of the walk is not kept.
            Set<String> parents = new HashSet<>();
            instance = gr.reattach(instance);
            // The walk starts at the parent, so the instance's own vid is never in the set; each
            // ancestor is added until getParent returns null.
            Hierarchical item = instance.getParent();
            while (item != null) {
                parents.add(InventoryTypeService.toVid((Identifiable) item));
                item = item.getParent();
            }
            return parents;
        } catch (Throwable t) {
            throw new Ec2InstanceServiceException(t);
        }
    }

    /**
     * Whether EC2 still knows the instance and it is not terminated or shutting down.
     */
    public boolean exists(Ec2Instance instance) throws Ec2InstanceServiceException {
        try {
            Instance awsInstance = describe(instance);
            if (awsInstance == null) {
                return false;
            }
            String state = awsInstance.state().nameAsString();
            // Any other state, such as pending, running, stopping or stopped, counts as existing;
            // an id EC2 does not know gives false.
            return !InstanceStateName.TERMINATED.toString().equals(state) && !InstanceStateName.SHUTTING_DOWN.toString().equals(state);
        } catch (Throwable t) {
            throw new Ec2InstanceServiceException(t);
        }
    }

    /**
     * Whether EC2 reports the instance running now.
     */
    public boolean isRunning(Ec2Instance instance) throws Ec2InstanceServiceException {
        try {
            Instance awsInstance = describe(instance);
            // Only RUNNING gives true; stopped, pending or an unknown instance all give false.
            return awsInstance != null && InstanceStateName.RUNNING.toString().equals(awsInstance.state().nameAsString());
        } catch (Throwable t) {
            throw new Ec2InstanceServiceException(t);
        }
    }

    /**
     * Asks EC2 for the instance in its region; null when EC2 does not know its id.
     */
    private Instance describe(final Ec2Instance instance) throws Exception {
        // The client is closed when describe returns, on every path.
        try (Ec2Client ec2 = getAmazonEC2(instance)) {
            DescribeInstancesResponse response;
            try {
                response = ec2.describeInstances(DescribeInstancesRequest.builder().instanceIds(instance.getInstanceId()).build());
            } catch (Throwable t) {
                // A not-found error for the id becomes null; any other failure is rethrown to the
                // public caller, which wraps it.
                if (AwsUtils.isInstanceNotFoundException(t)) {
                    return null;
                }
                throw t;
            }
            for (Reservation reservation : response.reservations()) {
                for (Instance awsInstance : reservation.instances()) {
                    // The response is still scanned for the matching id, and null is returned when
                    // no instance carries it.
                    if (instance.getInstanceId().equals(awsInstance.instanceId())) {
                        return awsInstance;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Region and discovery item are loaded inside a read closure because the instance may be
     * detached. The caller must close the returned client.
     */
    private Ec2Client getAmazonEC2(final Ec2Instance instance) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                // Reattached so the region and its discovery item can be navigated inside the
                // read; their keys and the region uuid build the client.
                Ec2Instance innerInstance = gr.reattach(instance);
                Region region = innerInstance.getRegion();
                AwsDiscoveryItem di = region.getDiscoveryItem();
                return (T) AwsUtils.createAmazonEC2(di.getAccessKey(), di.getSecretAccessKey(), region.getUuid());
            }
        });
    }
}
