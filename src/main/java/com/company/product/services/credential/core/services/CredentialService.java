/*
 * Stores credentials through the generic resolver and checks what still depends on a credential
 * before it is edited or removed. create builds a new entity from the request and stamps both
 * timestamps, while update loads the stored entity by id, overwrites its plain fields and replaces
 * secret fields only when the request carries them. canEditOrRemove gathers blocking items from
 * dependent jobs, every hypervisor discovery integration, scan servers using the credential and
 * self-backup into one list. Each public method rethrows any Throwable as
 * CredentialServiceException, so callers handle a single exception type.
 */
package com.company.product.services.credential.core.services;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.credential.core.call.CreateCredentialRequest;
import com.company.product.services.credential.core.call.UpdateCredentialRequest;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.hypervisor.core.integration.HypervisorDiscoveryIntegration;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.scanserver.core.ScanServerService;
import com.company.product.services.scanserver.core.model.ScanServer;
import com.company.product.services.selfbackup.core.SelfBackupService;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CredentialService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private JobService jobService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private ScanServerService scanServerService;

    @Autowired
    private SelfBackupService selfBackupService;

    public Credential create(CreateCredentialRequest request) throws CredentialServiceException {
        try {
            // The name is filled from the username, so the two always start out equal; the tenant
            // UUID is only non-null when the facade set it for the PASSWORD_ENCRYPTION type.
            Credential credential = new Credential()
                .setName(request.getUsername())
                .setType(request.getType())
                .setUsername(request.getUsername())
                .setPassword(request.getPassword())
                .setPrivateKey(request.getPrivateKey())
                .setPrivateKeyFileName(request.getPrivateKeyFileName())
                .setKeyPassword(request.getKeyPassword())
                .setDescription(request.getDescription())
                .setAdded(DatetimeUtils.getCurrentDatetime())
                .setUpdated(DatetimeUtils.getCurrentDatetime())
                .setTenantUuid(request.getTenantUuid());

            // The object returned by save is the one handed back, and the facade reads the new id
            // from it.
            credential = gr.save(credential);

            return credential;
        } catch (Throwable t) {
            throw new CredentialServiceException(t);
        }
    }

    public Credential update(UpdateCredentialRequest request) throws CredentialServiceException {
        try {
            // If no credential has this id and get returns null, the setter chain below throws a
            // NullPointerException, which the catch turns into CredentialServiceException.
            Credential credential = gr.get(Credential.class, request.getId());
            // The name again follows the username, keeping both in step on every update.
            credential
                .setName(request.getUsername())
                .setType(request.getType())
                .setUsername(request.getUsername())
                .setDescription(request.getDescription())
                .setUpdated(DatetimeUtils.getCurrentDatetime());

            // A null private key, password or key password means the stored value is kept. The
            // facade relies on this when the client sends no file or echoes a placeholder password.
            // The key file name only changes together with the key.
            if (request.getPrivateKey() != null) {
                credential
                    .setPrivateKey(request.getPrivateKey())
                    .setPrivateKeyFileName(request.getPrivateKeyFileName());
            }
            if (request.getPassword() != null)
                credential.setPassword(request.getPassword());
            if (request.getKeyPassword() != null)
                credential.setKeyPassword(request.getKeyPassword());

            // The result of save is ignored here; the loaded and modified instance is what the
            // caller receives.
            gr.save(credential);
            return credential;
        } catch (Throwable t) {
            throw new CredentialServiceException(t);
        }
    }

    public OperationCheckResponse canEditOrRemove(Credential credential) throws CredentialServiceException {
        try {
            // Only jobs matched by the SOURCES filter count, and their blocking jobs are copied
            // into a new list so the additions below leave the job response untouched.
            GetDependentJobsResponse response = this.jobService.getDependentJobs(GetDependentJobsRequest.create(credential, Job.FILTER_TYPE.SOURCES));
            List<Identifiable> blockingItems = new ArrayList<>(response.getBlockingJobs());

            Collection<HypervisorDiscoveryIntegration> integrations
                = integrationLocatorService.getIntegrations(HypervisorDiscoveryIntegration.class).getIntegrations();
            // An integration that returns null adds nothing, the same as one with no blocking
            // items.
            for (HypervisorDiscoveryIntegration integration : integrations) {
                OperationCheckResponse checkResponse = integration.canRemove(credential);
                if (checkResponse != null)
                    blockingItems.addAll(checkResponse.getBlockingItems());
            }

            // Each scan server using this credential is itself added as a blocking item.
            List<ScanServer> scanServers = this.scanServerService.getScanServersByCredentialId(credential.getId());
            if (scanServers != null) {
                blockingItems.addAll(scanServers);
            }

            OperationCheckResponse checkResponse = selfBackupService.canRemove(credential);
            if (checkResponse != null)
                blockingItems.addAll(checkResponse.getBlockingItems());

            // The third argument is true only when nothing blocks: with no dependent jobs, no
            // integration items, no scan servers and a null self-backup answer, the list is empty
            // and the flag is true. The owning job is always null here.
            return new OperationCheckResponse(blockingItems, null, blockingItems.isEmpty());
        } catch (Throwable t) {
            throw new CredentialServiceException(t);
        }
    }

    /**
     * No dependency check runs here; canEditOrRemove is a separate call.
     */
    public void remove(Credential credential) throws CredentialServiceException {
        try {
            gr.remove(credential);
        } catch (Throwable t) {
            throw new CredentialServiceException(t);
        }
    }

    /**
     * Unlike the facade's getCredential, there is no not-null assertion, so whatever the resolver
     * returns is passed on.
     */
    public Credential get(Long id) throws CredentialServiceException {
        try {
            return gr.get(Credential.class, id);
        } catch (Throwable t) {
            throw new CredentialServiceException(t);
        }
    }

}
