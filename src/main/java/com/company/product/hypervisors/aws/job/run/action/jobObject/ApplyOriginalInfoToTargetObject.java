/*
 * Records where a replicated EC2 instance originally lived by writing that information onto the
 * target AMI of a replication job-object. run first checks the job type and reattaches the source
 * object, then looks up the source instance. Inside gr.write it reads the instance's vid, name,
 * region, key pair, subnet or availability zone, instance type and security groups, writes them
 * into the AMI's OriginalInfo and saves the AMI. A missing source instance or a missing AMI is not
 * an error: nothing is written and the action reports success. Any Throwable goes to alerter and
 * becomes a failed response that cannot be retried.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject;

import static com.company.product.services.inventory.core.InventoryUtils.getExisting;
import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.KeyPair;
import com.company.product.hypervisors.aws.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup;
import com.company.product.hypervisors.aws.discovery.core.services.KeyPairService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Action used by job-objects of type {@link Job.TYPE#REPLICATION} to store original information about the source
 * {@link Ec2Instance} on the target {@link Ami}.
 */
@Component(ApplyOriginalInfoToTargetObject.BEAN_NAME)
@Scope("prototype")
public class ApplyOriginalInfoToTargetObject extends AbstractJobObjectAction implements SupportsMainJoRun {

    /**
     * Bean name of this class.
     */
    public static final String BEAN_NAME = "AwsApplyOriginalInfoToTargetObject";

    /**
     * Turns the instance's region and key name into a key pair; the instance itself carries only
     * the key name.
     */
    @Autowired
    private KeyPairService keyPairService;

    //
    // Private constants.
    //

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICATION);


    /**
     * {@inheritDoc}<br>
     * Supported job types are {@link Job.TYPE#REPLICATION}.
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        // The job-type assertion sits inside this try as well, so an unsupported job type ends as
        // a failed response rather than an escaping exception.
        try {
            Job job = request.getContext().getJob();
            // Only REPLICATION job-objects pass; any other type raises here and is caught below.
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            // Both vids come from this reattached object: the source vid locates the EC2 instance,
            // and the target vid is used inside the write block to locate the AMI.
            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
            Ec2Instance sourceInstance = getExisting(gr, sourceObject.getSourceVid());

            // When the source instance no longer exists, the AMI is left untouched and the step
            // still succeeds.
            if (sourceInstance != null) {
                gr.write(() -> {
                    // Reload object from database for later modification.
                    Ec2Instance localSourceInstance = gr.reattach(sourceInstance);

                    String originalVid = toVid(localSourceInstance);
                    String originalName = localSourceInstance.getName();
                    String originalLuVid = toVid(localSourceInstance.getRegion());
                    // A key pair that cannot be found gives a null key pair vid instead of an
                    // error.
                    KeyPair keyPair = keyPairService.getByRegionAndKeyName(localSourceInstance.getRegion(), localSourceInstance.getKeyPairName());
                    String originalKeyPairVid = keyPair != null ? toVid(keyPair) : null;
                    String originalSubnetVid = toVid(localSourceInstance.getSubnet());
                    // The availability zone is stored only for an instance without a subnet. For
                    // an instance in a subnet this field is null, and the subnet vid carries the
                    // location instead.
                    String originalAvailabilityZoneVid = localSourceInstance.getSubnet() == null ? toVid(localSourceInstance.getAvailabilityZone()) : null;
                    String originalInstanceType = localSourceInstance.getInstanceType();
                    // Security group vids keep the instance's iteration order and are later
                    // flattened into one string by CommonUtils.getItemString.
                    List<String> originalSecurityGroupVids = new ArrayList<>();
                    for (SecurityGroup sg : localSourceInstance.getSecurityGroups()) {
                        originalSecurityGroupVids.add(toVid(sg));
                    }

                    // Save all the information.
                    Ami ami = InventoryUtils.get(gr, sourceObject.getTargetVid());
                    // A target AMI that does not exist is skipped silently.
                    if (ami != null) {
                        // OriginalInfo is created on first use. An existing one is reused, and all
                        // eight fields are overwritten, so no value from an earlier run survives.
                        if (ami.getOriginalInfo() == null) {
                            ami.setOriginalInfo(new OriginalInfo());
                        }
                        ami.getOriginalInfo()
                                .setVid(originalVid)
                                .setName(originalName)
                                .setLuVid(originalLuVid)
                                .setKeyPairVid(originalKeyPairVid)
                                .setSubnetVid(originalSubnetVid)
                                .setAvailabilityZoneVid(originalAvailabilityZoneVid)
                                .setInstanceType(originalInstanceType)
                                .setSecurityGroupVids(CommonUtils.getItemString(originalSecurityGroupVids));
                        gr.save(ami);
                    }
                });
            }

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            // The error goes to the alerter, and the response carries the Throwable with retry
            // disabled.
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * When this action completes, the job-object is at the DATA_TRANSFER logical step.
     */
    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        return LogicalStep.STEP.DATA_TRANSFER;
    }

}
