/*
 * Exposes certificate management as remote API actions: uploading or updating a certificate file
 * with its password, generating a new certificate, checking and performing removal, and listing.
 * Each public method wraps any failure in CertificateManagementException. Stored certificates are
 * looked up through the resolver via getCertificate, and changes go to CertificateService as
 * create or update requests. Passwords never leave through list, because toDto replaces them with
 * a placeholder; createOrUpdate reads that same placeholder coming back as "password unchanged".
 * An uploaded file is read once and then deleted, whatever the outcome.
 */
package com.company.product.services.certificate.facade;

import com.company.product.api.services.certificate.CertificateManagement;
import com.company.product.api.services.certificate.CertificateManagementException;
import com.company.product.api.services.certificate.dto.CertificateDto;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.certificate.core.call.CreateCertificateRequest;
import com.company.product.services.certificate.core.call.UpdateCertificateRequest;
import com.company.product.services.certificate.core.model.Certificate;
import com.company.product.services.certificate.core.model.CertificateFilter;
import com.company.product.services.certificate.core.services.CertificateService;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.util.version.VersionService;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.ValidationUtils;
import com.company.product.utils.certificate.CertificateUtils;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RemotingApiAction(CertificateManagement.class)
public class CertificateFacade implements CertificateManagement {
    @Autowired
    private GenericResolver gr;
    @Autowired
    private CertificateService certificateService;
    @Autowired
    private DtoHelperService dtoHelperService;

    /**
     * Returned by createOrUpdate instead of an id when the certificate bytes cannot be opened with
     * the given password, so callers must tell it apart from a real id.
     */
    private static final Long INVALID_CERTIFICATE_CODE = -1L;

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_CERTIFICATES")
    public Long createOrUpdate(CertificateDto certificateDto, File certificateFile) throws CertificateManagementException {
        try {
            // An id that fails isValidId, such as null, means a new certificate; a valid one means
            // an update of the stored certificate with that id.
            boolean isNew = !ValidationUtils.isValidId(certificateDto.getId());
            byte[] certificateBytes = null;
            if(isNew) {
                ValidationUtils.assertNotNull(certificateFile, "common.error.empty.value", "certificateFile");
                certificateBytes = FileUtils.readFileToByteArray(certificateFile);
            } else {
                // The placeholder sent out by toDto stands for the stored password, and turning it
                // into null marks the password as unchanged. For example, an edit that keeps the
                // placeholder and uploads no file ends with null bytes, so no check runs and the
                // update request carries a null password and a null certificate.
                if ("$FAKE_PASSWORD$".equals(certificateDto.getPassword())) {
                    certificateDto.setPassword(null);
                }
                if (certificateFile != null) {
                    certificateBytes = FileUtils.readFileToByteArray(certificateFile);
                } else if (certificateDto.getPassword() != null) {
                    Certificate currentCert = getCertificate(certificateDto.getId());
                    certificateBytes = currentCert.getCertificate();
                }
            }
            if(certificateBytes != null) {
                // Parsing here serves only as a check. Any failure, even an Error, returns
                // INVALID_CERTIFICATE_CODE rather than throwing, and the finally block still
                // deletes the file.
                try {
                    CertificateUtils.getCertificateInfo(certificateBytes, certificateDto.getPassword());
                } catch (Throwable t){
                    return INVALID_CERTIFICATE_CODE;
                }
            }
            // UpdateCertificateRequest is a CreateCertificateRequest, so one variable holds either
            // type and the shared setters fill both; the cast below relies on isNew having picked
            // the update type.
            CreateCertificateRequest request = isNew ? new CreateCertificateRequest() : new UpdateCertificateRequest().setId(certificateDto.getId());
            request.setName(certificateDto.getName())
                    .setPassword(certificateDto.getPassword())
                    .setCertificate(certificateBytes)
                    .setDescription(certificateDto.getDescription());
            Certificate certificate;
            if(isNew) {
                certificate = certificateService.create(request);
            } else {
                certificate = certificateService.update((UpdateCertificateRequest)request);
            }
            return certificate.getId();
        } catch (Throwable t) {
            throw new CertificateManagementException(t);
        } finally {
            // Runs on success, on the INVALID_CERTIFICATE_CODE return and on exceptions, so the
            // uploaded file never outlives the call; deleteQuietly also accepts the null file of
            // an update without an upload.
            FileUtils.deleteQuietly(certificateFile);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_CERTIFICATES")
    public String generate(CertificateDto certificateDto) throws CertificateManagementException {
        try {
            // Subject and issuer are built from the same company name, so they match.
            String companyName = VersionService.getProductVersion().getCompany();
            String certSubject = MessageFormat.format("CN={0}", companyName);
            String certIssuer = MessageFormat.format("CN={0}", companyName);
            com.company.product.utils.certificate.Certificate cert = CertificateUtils.createCertificate(certSubject, certIssuer, "root");
            String password = "";
            // The PFX is stored with the same password it was built with, so it opens later with
            // the stored password.
            byte[] certificateBytes = CertificateUtils.convertCertificateToPfxByteArray(cert, password);

            CreateCertificateRequest request = new CreateCertificateRequest();
            request.setName(certificateDto.getName())
                    .setPassword(password)
                    .setCertificate(certificateBytes)
                    .setDescription(certificateDto.getDescription());
            Certificate certificate = certificateService.create(request);
            // Returns the stored certificate bytes as Base64 text rather than an id, unlike
            // createOrUpdate.
            return Base64.getEncoder().encodeToString(certificate.getCertificate());
        } catch (Throwable t) {
            throw new CertificateManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Transactional(readOnly = true)
    @Secured("PERMISSION_MANAGE_CERTIFICATES")
    public OperationCheckResponseDto canRemove(Long id) throws CertificateManagementException {
        try {
            // Rejects an invalid id before any lookup; a valid id with no stored certificate then
            // fails in getCertificate.
            ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
            Certificate certificate = getCertificate(id);
            // The service reports what blocks removal and any owning job, and these two become the
            // response DTO; nothing changes inside this read-only transaction.
            OperationCheckResponse response = certificateService.canRemove(certificate);
            return dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
        } catch (Throwable t) {
            throw new CertificateManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_CERTIFICATES")
    public void remove(Long id) throws CertificateManagementException {
        try {
            ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
            Certificate certificate = getCertificate(id);
            // This method does not call canRemove itself, so callers that need that check must run
            // it first.
            certificateService.remove(certificate);
        } catch (Throwable t) {
            throw new CertificateManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_CERTIFICATES")
    public ListResponse<CertificateDto> list(ListRequest request) throws CertificateManagementException {
        try {
            // With no request or no filter, every certificate is listed, sorted by name.
            DataFilter filter = (request != null && request.getFilter() != null) ? request.getFilter() : DataFilter.createSortedBy(CertificateFilter.NAME);
            ListResult list = gr.getList(Certificate.class, FilterUtils.convertCriteria(CertificateFilter.class, filter));

            List<CertificateDto> dtoList = new ArrayList<>(list.getList().size());
            for(Iterator iterator = list.getList().iterator(); iterator.hasNext();) {
                Certificate item = (Certificate)iterator.next();
                dtoList.add(toDto(item));
            }
            // The total comes from the resolver's count rather than from the size of this page,
            // and it is narrowed to int.
            return new ListResponse<>(dtoList, list.getTotalCount().intValue());
        } catch (Exception e) {
            throw new CertificateManagementException(e);
        }
    }

    private Certificate getCertificate(Long id) throws CertificateManagementException {
        try {
            Certificate certificate = gr.get(Certificate.class, id);
            // A missing id comes out as an exception with the common.no.item key, never as null.
            ValidationUtils.assertNotNull(certificate, "common.no.item");
            return certificate;
        } catch (Exception e) {
            throw new CertificateManagementException(e);
        }
    }

    /**
     * Puts the placeholder in place of the real password; createOrUpdate recognises it when it
     * comes back.
     */
    private CertificateDto toDto(Certificate certificate) {
        return new CertificateDto()
                .setId(certificate.getId())
                .setName(certificate.getName())
                .setPassword("$FAKE_PASSWORD$")
                .setDescription(certificate.getDescription());
    }
}
