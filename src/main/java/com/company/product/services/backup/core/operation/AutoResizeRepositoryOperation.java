/*
 * Resizes an Amazon EBS repository in whole chunks: run reattaches the repository, reads how many
 * external chunks it has, works out a target count and asks volumeManagerService to add or remove
 * the difference, reporting progress from 10 to 100. After a successful resize it rereads the
 * volume info and stores the new capacity through repositoryService. constructResizeRequest
 * gathers the transporter host's AWS deployment data inside a gr.read block. A
 * BackupServiceException passes through unchanged; any other failure is wrapped in one.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.hypervisors.aws.util.AwsEc2Cloud;
import com.company.product.services.backup.core.call.AutoResizeRepositoryRequest;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.volume.call.GetVolumeInfoResponse;
import com.company.product.services.backup.volume.call.ResizeRepositoryRequest;
import com.company.product.services.backup.volume.call.ResizeRepositoryResponse;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;

import org.springframework.stereotype.Component;

/**
 * Brings the EBS volumes of an Amazon EBS repository to the size it should have. With auto size
 * on, one volume (chunk) is added when the free space has dropped below one chunk; otherwise the
 * volumes are added or removed to match the storage size the user set. Sizes of volumes and chunks
 * are in GiB, the repository's space figures in bytes.
 */
@Component("AutoResizeRepositoryOperation")
public class AutoResizeRepositoryOperation extends AbstractRepositoryDiscoveryOperation {

    /**
     * Bytes per GiB; the repository's byte figures are divided by it before being compared with
     * the chunk size.
     */
    private static final long GIB = 1024L * 1024L * 1024L;

    public void run(AutoResizeRepositoryRequest request) throws BackupServiceException {
        try {
            BackupRepository br = gr.reattach(request.getBackupRepository());
            // Without a listener the progress goes nowhere.
            ProgressListener pl = request.getProgressListener() != null ? request.getProgressListener() : ProgressListener.create(progress -> { });
            // Non-EBS repositories and those without a positive chunk size are left untouched; a
            // positive chunk size also keeps the storage-size division below from dividing by
            // zero.
            if (br.getType() != BackupRepository.TYPE.AMAZON_EBS || br.getChunkSize() == null || br.getChunkSize() <= 0) {
                return;
            }
            final long chunkSize = br.getChunkSize();

            GetVolumeInfoResponse volumeInfo = volumeManagerService.getVolumeInfo(constructGetVolumeInfoRequest(br));
            final int currentChunks = volumeInfo.getExternalChunkCount();
            // Zero external chunks leaves no base to size from, so nothing is done.
            if (currentChunks == 0) {
                return;
            }

            final int targetChunks;
            if (Boolean.TRUE.equals(br.getAutoSize())) {
                // Auto size adds exactly one chunk when free space, rounded down to whole GiB, is
                // below one chunk. Example: chunk size 100, 80 GiB free and 5 chunks give a target
                // of 6; with 150 GiB free the target stays 5 and run returns.
                targetChunks = br.getFreeSpace() / GIB < chunkSize ? currentChunks + 1 : currentChunks;
            } else if (br.getStorageSize() != null) {
                // The storage size divided by the chunk size, rounded down, is the target; a
                // storage size of 550 with chunk size 100 gives 5.
                targetChunks = (int) (br.getStorageSize() / chunkSize);
            } else {
                targetChunks = currentChunks;
            }
            // No change ends the run, and so does a target below one, which would remove every
            // volume.
            if (targetChunks == currentChunks || targetChunks < 1) {
                return;
            }

            alerter.l7info(Options.prefixedBy(br), "services.backup.repo.auto.resize.start", currentChunks, targetChunks, chunkSize);
            pl.report(10);

            ResizeRepositoryResponse response = volumeManagerService.resizeRepository(
                constructResizeRequest(br, targetChunks - currentChunks, chunkSize, pl.withSpan(10, 90)));
            if (!response.isSuccess()) {
                // The warning prefers the initial reason when present, while an exception thrown
                // below carries the plain reason.
                alerter.l7warn(Options.prefixedBy(br), "services.backup.repo.auto.resize.failed",
                    response.getInitialReason() != null ? response.getInitialReason() : response.getReason());
                // Only a failure that left the volume down reaches the caller; any other failed
                // resize is logged as a warning and run returns normally.
                if (response.isVolumeDown()) {
                    throw new BackupServiceException(response.getReason());
                }
                return;
            }

            GetVolumeInfoResponse resized = volumeManagerService.getVolumeInfo(constructGetVolumeInfoRequest(br));
            // Capacity and volume type are taken from fresh volume info, so the repository records
            // what the volumes report after the resize.
            repositoryService.setVolumeInfo(br, resized.getExternalCapacity(), chunkSize, resized.getVolumeType());
            pl.report(100);
        } catch (BackupServiceException e) {
            // Rethrown as is so the catch below doesn't wrap it again.
            throw e;
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    private ResizeRepositoryRequest constructResizeRequest(BackupRepository repository, int chunks, long chunkSize, ProgressListener pl) throws Exception {
        final ResizeRepositoryRequest request = new ResizeRepositoryRequest();
        // A copy reattached inside gr.read is used, so the chain from repository to transporter
        // host, deployment info, EC2 instance, region and discovery item is walked within one
        // read; the request is filled in the lambda and returned after it.
        gr.read(() -> {
            BackupRepository br = gr.reattach(repository);
            TransporterHost th = br.getTransporterHost();
            AwsDeploymentInfo deploymentInfo = th.getAwsDeploymentInfo();
            Region region = deploymentInfo.getEc2Instance().getRegion();
            AwsDiscoveryItem di = region.getDiscoveryItem();
            // Capacity and free space go out in whole GiB, rounded down; encryption and 64-bit
            // support count as off when their values are null.
            request
                .setCloud(new AwsEc2Cloud(di, region.getUuid(), alerter, brandingResolver, volatileObjectService))
                .setInstance(deploymentInfo.getEc2Instance())
                .setHost(th.getHost())
                .setKeyMaterial(deploymentInfo.getKeyMaterial())
                .setUserName(deploymentInfo.getUserName())
                .setSshPort(deploymentInfo.getSshPort())
                .setOsPath(br.getPath())
                .setEncrypted(Boolean.TRUE.equals(br.getEncryption()))
                .setEncryptionPassword(br.getEncryptionPassword())
                .setChunks(chunks)
                .setChunkSize(chunkSize)
                .setCapacity(br.getCapacity() / GIB)
                .setFreeSpace(br.getFreeSpace() / GIB)
                .setVolumeType(br.getVolumeType())
                .setSupport64BitAmazonEbsRepository(Boolean.TRUE.equals(deploymentInfo.getSupport64BitAmazonEbsRepository()))
                .setProgressListener(pl);
        });
        return request;
    }
}
