/*
 * Fronts the AWS transporter operations. Deploy, add and update are passed on to the manage
 * operation, and the information package is built by the deployment service. Update and the
 * package build wrap any failure, runtime errors included, into the service exception, so callers
 * catch one type. The onboard import turns the local transporter into an always running AWS
 * transporter of the local EC2 instance. It runs either on the caller's thread or as a queued task
 * that reports through the request's success and failure callbacks, and writes the host and its
 * new deployment info inside one gr.write block.
 */
package com.company.product.hypervisors.aws.transporter.core;

import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.services.Ec2InstanceService;
import com.company.product.hypervisors.aws.transporter.core.call.AddAwsTransporterRequest;
import com.company.product.hypervisors.aws.transporter.core.call.DeployAwsTransporterRequest;
import com.company.product.hypervisors.aws.transporter.core.call.UpdateAwsTransporterRequest;
import com.company.product.hypervisors.aws.transporter.core.integration.deploy.AwsTransporterDeploymentService;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.hypervisors.aws.transporter.core.operations.ManageAwsTransporterOperation;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.call.ImportOnboardAwsTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Adds, deploys and edits the transporters that run on EC2 instances.
 */
@Service
public class AwsTransporterService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private ManageAwsTransporterOperation manageAwsTransporterOperation;

    @Autowired
    private AwsTransporterDeploymentService awsTransporterDeploymentService;

    @Autowired
    private Ec2InstanceService ec2InstanceService;

    @Autowired
    @Lazy
    private TransporterService transporterService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    /**
     * Records a transporter to be deployed on a new EC2 instance.
     */
    public EditTransporterResponse deploy(DeployAwsTransporterRequest request) throws AwsTransporterServiceException {
        // Failures pass through unwrapped here, unlike update; by the throws clause, any checked
        // one is already the service exception.
        return manageAwsTransporterOperation.deploy(request);
    }

    /**
     * Records a transporter already installed on an EC2 instance.
     */
    public EditTransporterResponse add(AddAwsTransporterRequest request) throws AwsTransporterServiceException {
        return manageAwsTransporterOperation.add(request);
    }

    public EditTransporterResponse update(UpdateAwsTransporterRequest request) throws AwsTransporterServiceException {
        // Catching Throwable turns errors and runtime exceptions into the service exception too,
        // with the original kept as its cause.
        try {
            return manageAwsTransporterOperation.update(request);
        } catch (Throwable t) {
            throw new AwsTransporterServiceException(t);
        }
    }

    /**
     * The package with what is needed to reach the transporter's instance.
     */
    public File getInfoPackage(TransporterHost th) throws AwsTransporterServiceException {
        try {
            return awsTransporterDeploymentService.createMetadata(th);
        } catch (Throwable t) {
            throw new AwsTransporterServiceException(t);
        }
    }

    /**
     * When this product runs on a discovered EC2 instance, its onboard transporter becomes the
     * AWS transporter of that instance, always running.
     */
    public void importOnboardAwsTransporter(final ImportOnboardAwsTransporterRequest request) throws AwsTransporterServiceException {
        try {
            // Async: the call returns once the task is queued, and the outcome is reported only
            // through request.success or request.failure.
            if (request.isAsync()) {
                taskExecutorService.queue(Lang.get("aws.services.transporter.task.onboard.import"), BasicAccountInfo.create(), factory -> {
                    try {
                        doImportOnboardAwsTransporter();
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                // Sync: a failure reaches the outer catch and is thrown wrapped; request.success
                // and request.failure are not called on this path.
                doImportOnboardAwsTransporter();
            }
        } catch (Throwable t) {
            // Also wraps a failure to queue the task itself.
            throw new AwsTransporterServiceException(t);
        }
    }

    private void doImportOnboardAwsTransporter() throws Exception {
        final Long localEc2InstanceId = ec2InstanceService.getLocalEc2InstanceId();
        final TransporterHost localTransporter = transporterService.getLocalTransporter();
        // Nothing to do when not on EC2, without a local transporter, or when it is already of AWS
        // type, so repeating the import changes nothing.
        if (localEc2InstanceId == null || localTransporter == null || TransporterHost.TYPE.AWS.equals(localTransporter.getType())) {
            return;
        }

        gr.write(() -> {
            // The transporter was read outside this block, so it is reattached before it is
            // changed and saved.
            TransporterHost th = gr.reattach(localTransporter);
            Ec2Instance instance = gr.get(Ec2Instance.class, localEc2InstanceId);
            // Platform and instance type come from the discovered instance. applyEditChanges
            // copies the current values into the previous ones, so areCriticalChanges is false and
            // nothing is left pending to apply to the instance.
            AwsDeploymentInfo deploymentInfo = new AwsDeploymentInfo()
                    .setEc2Instance(instance)
                    .setInstanceType(instance.getInstanceType())
                    .setIsWindowsPlatform(instance.isWindowsPlatform())
                    .setOperationMode(AwsDeploymentInfo.OPERATION_MODE.ALWAYS_RUNNING)
                    .setDeploymentState(AwsDeploymentInfo.DEPLOYMENT_STATE.TRANSPORTER_INSTALLED)
                    .setWasInfoDownloaded(true)
                    .applyEditChanges();
            th.setType(TransporterHost.TYPE.AWS).setAwsDeploymentInfo(deploymentInfo);
            // The new deployment info is saved before the host that now refers to it.
            gr.save(deploymentInfo);
            gr.save(th);
            alerter.l7info("aws.services.transporter.onboard.imported", th.getName(), instance.getName());
        });
    }
}
