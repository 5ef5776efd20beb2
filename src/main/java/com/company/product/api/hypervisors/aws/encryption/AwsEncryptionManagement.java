/*
 * Declares two remote calls for AWS KMS keys: listing a region's keys as select-list items and
 * creating a key. Both throw a checked exception.
 */
package com.company.product.api.hypervisors.aws.encryption;

import com.company.product.api.hypervisors.aws.encryption.dto.CreateKmsKeyRequestDto;
import com.company.product.api.hypervisors.aws.encryption.dto.CreateKmsKeyResponseDto;
import com.company.product.api.model.SelectListItem;

import java.util.List;

/**
 * Remoting API of the AwsEncryptionManagement action; AwsEncryptionFacade implements it.
 */
public interface AwsEncryptionManagement {

    /**
     * regionId is a Long here, while CreateKmsKeyRequestDto carries its region id as a String.
     */
    List<SelectListItem> getKmsKeyList(Long regionId) throws AwsEncryptionManagementException;

    CreateKmsKeyResponseDto generateKmsKey(CreateKmsKeyRequestDto request) throws AwsEncryptionManagementException;
}
