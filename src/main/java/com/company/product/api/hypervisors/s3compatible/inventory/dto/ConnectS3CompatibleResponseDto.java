/*
 * Carries the connect result for an S3 compatible endpoint. @Data builds equals, hashCode and
 * toString, and compares publicKey and signature by their content rather than by reference.
 */
package com.company.product.api.hypervisors.s3compatible.inventory.dto;

import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The endpoint that answered and, for an https endpoint, the certificate it presented: the
 * caller shows it and sends the pinned key back when the discovery item is saved.
 */
@Data
@Accessors(chain = true)
public class ConnectS3CompatibleResponseDto {

    private String endpoint;

    private String fingerprint;

    private String pinnedKey;

    /**
     * java.util.Date is mutable and Lombok's getter returns the stored object itself, so changing
     * the returned value also changes this DTO; the same holds for validTo.
     */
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
