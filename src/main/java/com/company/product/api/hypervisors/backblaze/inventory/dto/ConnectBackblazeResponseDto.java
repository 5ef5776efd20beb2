/*
 * Result of BackblazeInventoryManagement.connect. It holds a certificate's fingerprint, validity
 * dates, issuer and subject, public key, signature and algorithm fields, plus a region and an
 * available flag that is false until set.
 */
package com.company.product.api.hypervisors.backblaze.inventory.dto;

import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ConnectBackblazeResponseDto {

    private String fingerprint;

    private String pinnedKey;

    private String region;

    private boolean available;

    private Date validFrom;

    private Date validTo;

    private String issuedBy;

    private String issuedFor;

    private byte[] publicKey;

    private String certificateSignatureAlgorithm;

    private byte[] signature;

    private String versionNumber;

    private String signatureAlgorithmId;
}
