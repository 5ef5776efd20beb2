/*
 * Checks an S3 compatible endpoint and describes it for the caller. It first rejects an endpoint
 * whose protocol S3CompatibleUtils refuses. Only an https endpoint has its certificate fetched,
 * and that certificate's pinned key is logged. The returned DTO always carries the endpoint and,
 * when a certificate exists, its fingerprint, pinned key, validity, issuer, subject, public key
 * and signature details.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.services;

import com.company.product.api.hypervisors.s3compatible.inventory.S3CompatibleInvalidEndpointException;
import com.company.product.api.hypervisors.s3compatible.inventory.dto.ConnectS3CompatibleResponseDto;
import com.company.product.hypervisors.s3compatible.discovery.core.call.ConnectRequest;
import com.company.product.hypervisors.s3compatible.discovery.core.util.S3CompatibleUtils;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.certificate.CertificateUtils;

import java.security.cert.X509Certificate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Checks an S3 compatible endpoint before a discovery item is stored for it.
 */
@Service
public class S3CompatibleClientService {

    /**
     * The discovery alerter, used for the connect log line.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * The endpoint must use a supported protocol and answer; an https endpoint must present its
     * certificate, whose details and pinned key the answer carries for the discovery to pin.
     */
    public ConnectS3CompatibleResponseDto connect(ConnectRequest request) throws Exception {
        final String endpoint = request.getEndpoint();
        // Rejected before any network access, so an invalid endpoint never reaches
        // CertificateUtils.
        if (!S3CompatibleUtils.isValidProtocol(endpoint)) {
            throw new S3CompatibleInvalidEndpointException();
        }

        // A plain http endpoint shows no certificate.
        final X509Certificate cert = endpoint.toLowerCase().startsWith("http://") ? null : CertificateUtils.getCertificate(endpoint);
        // The log gets the pinned key, or null for plain http; the key is computed again for the
        // response below.
        alerter.l7info("s3compatible.services.discovery.connect", request.getName(), endpoint,
                cert == null ? null : CertificateUtils.getPinnedKey(cert));

        // For http the response carries only the endpoint; every certificate field stays unset.
        ConnectS3CompatibleResponseDto response = new ConnectS3CompatibleResponseDto().setEndpoint(endpoint);
        if (cert != null) {
            // Copies certificate data into the DTO; the version number is turned into a string.
            response.setFingerprint(CertificateUtils.getFingerPrint(cert)).setPinnedKey(CertificateUtils.getPinnedKey(cert))
                    .setValidFrom(cert.getNotBefore()).setValidTo(cert.getNotAfter())
                    .setIssuedBy(cert.getIssuerDN().getName()).setIssuedFor(cert.getSubjectDN().getName())
                    .setPublicKey(cert.getPublicKey().getEncoded()).setCertificateSignatureAlgorithm(cert.getSigAlgName())
                    .setSignature(cert.getSignature()).setVersionNumber(String.valueOf(cert.getVersion()))
                    .setSignatureAlgorithmId(cert.getSigAlgOID());
        }
        // Any failure of CertificateUtils propagates as the declared Exception; nothing here
        // catches it.
        return response;
    }
}
