/*
 * Stores, changes and removes certificates through GenericResolver. Each change runs inside
 * gr.write, so it joins the caller's transaction or runs in one opened for the call. canRemove
 * asks each integration that the locator returns for HypervisorDiscoveryIntegration which items
 * still refer to the certificate. remove does not consult canRemove itself.
 */
package com.company.product.services.certificate.core.services;

import com.company.product.services.certificate.core.call.CreateCertificateRequest;
import com.company.product.services.certificate.core.call.UpdateCertificateRequest;
import com.company.product.services.certificate.core.model.Certificate;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.integration.HypervisorDiscoveryIntegration;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Keeps the certificates that hypervisor connections sign in with: stores, changes and removes
 * them, and tells what still uses one.
 */
@Service
public class CertificateService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    public Certificate create(CreateCertificateRequest request) throws Exception {
        Certificate certificate = new Certificate()
                .setName(request.getName())
                .setCertificate(request.getCertificate())
                .setPassword(request.getPassword())
                .setDescription(request.getDescription())
                .setAdded(DatetimeUtils.getCurrentDatetime())
                .setUpdated(DatetimeUtils.getCurrentDatetime());
        // The one-slot array lets the lambda hand back the saved entity: write takes a closure
        // with no result, and a lambda cannot assign a captured local. gr.save returns the
        // Certificate built above.
        Certificate[] saved = new Certificate[1];
        gr.write(() -> saved[0] = gr.save(certificate));
        return saved[0];
    }

    /**
     * Name and description are always replaced; the bytes and the password only when given.
     */
    public Certificate update(UpdateCertificateRequest request) throws Exception {
        Certificate[] saved = new Certificate[1];
        gr.write(() -> {
            // The read, the change and the save run in one write transaction, so the loaded entity
            // is still attached when it is modified.
            Certificate certificate = gr.get(Certificate.class, request.getId());
            if (certificate == null) {
                // A missing row, or a null id (gr.get gives null for it), ends here; write
                // rethrows the exception after marking for rollback any transaction it opened.
                throw new IllegalArgumentException("No certificate " + request.getId()); //no_translate
            }
            certificate.setName(request.getName())
                    .setDescription(request.getDescription())
                    .setUpdated(DatetimeUtils.getCurrentDatetime());
            if (request.getCertificate() != null) {
                certificate.setCertificate(request.getCertificate());
            }
            if (request.getPassword() != null) {
                certificate.setPassword(request.getPassword());
            }
            saved[0] = gr.save(certificate);
        });
        return saved[0];
    }

    /**
     * The items of every hypervisor kind that use the certificate; it may go when there are none.
     */
    public OperationCheckResponse canRemove(Certificate certificate) throws Exception {
        List<Identifiable> blockingItems = new ArrayList<>();
        // Each integration answers for its own kind of hypervisor. A null answer counts as nothing
        // blocking, and the blocking items of all kinds are merged.
        for (HypervisorDiscoveryIntegration integration
                : integrationLocatorService.getIntegrations(HypervisorDiscoveryIntegration.class).getIntegrations()) {
            OperationCheckResponse response = integration.canRemove(certificate);
            if (response != null) {
                blockingItems.addAll(response.getBlockingItems());
            }
        }
        // Removal is allowed exactly when no integration reported a blocking item.
        return new OperationCheckResponse(blockingItems, null, blockingItems.isEmpty());
    }

    public void remove(Certificate certificate) throws Exception {
        // GenericResolver.remove reloads the certificate by id first when the current session does
        // not hold it.
        gr.write(() -> gr.remove(certificate));
    }
}
