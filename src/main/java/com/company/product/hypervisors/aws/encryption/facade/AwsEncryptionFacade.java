/*
 * Remote-callable facade that lists and creates KMS keys for a region. Both methods resolve the
 * Region entity by id through the generic resolver, delegate to the key service, and wrap any
 * exception in AwsEncryptionManagementException. Listing first syncs keys from KMS into storage
 * and only then reads the stored keys, so the returned list already includes what the sync added.
 * Each listed key becomes a select item whose value is the key's database id as a string.
 */
package com.company.product.hypervisors.aws.encryption.facade;

import com.company.product.api.hypervisors.aws.encryption.AwsEncryptionManagement;
import com.company.product.api.hypervisors.aws.encryption.AwsEncryptionManagementException;
import com.company.product.api.hypervisors.aws.encryption.dto.CreateKmsKeyRequestDto;
import com.company.product.api.hypervisors.aws.encryption.dto.CreateKmsKeyResponseDto;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.model.SelectListItem;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.encryption.core.model.KmsKey;
import com.company.product.hypervisors.aws.encryption.core.services.KmsKeyService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.licensing.instrumentation.Licensed;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * A service implementation for managing Aws Encryption
 */
@Service
@RemotingApiAction(AwsEncryptionManagement.class)
public class AwsEncryptionFacade implements AwsEncryptionManagement {
	
	@Autowired
	private GenericResolver gr;
	
	@Autowired
	private KmsKeyService kmsKeyService;
	
	@RemotingApiMethod(disableBuffering = true)
	@Secured({"PERMISSION_VIEW_AWS_ENTITY"})
	@Licensed(
		property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_AWS,
		value = true
	)
	public List<SelectListItem> getKmsKeyList(Long regionId) throws AwsEncryptionManagementException {
		try {	
			
			Region region = gr.get(Region.class, regionId);
			
			// sync new keys from KMS of given region
			kmsKeyService.syncGlobalKmsKeys(region);
			
			// get all keys for the region from the DB
			List<KmsKey> list = kmsKeyService.get(region);
			// Sized to the key count because exactly one item is added per stored key.
			List<SelectListItem> result = new ArrayList<SelectListItem>(list.size());
			for(KmsKey kms : list)
				result.add(new SelectListItem(getDisplayKeyString(kms.getKeyAlias(), kms.getKmsKey()),kms.getId().toString()));
			
			return result;
		} catch (Exception e) {
			throw new AwsEncryptionManagementException(e);
		}
	}
	
	@RemotingApiMethod
	@Secured({"PERMISSION_VIEW_AWS_ENTITY"})
	@Licensed(
			property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_AWS,
			value = true
	)
	public CreateKmsKeyResponseDto generateKmsKey(CreateKmsKeyRequestDto request) throws AwsEncryptionManagementException {
		try {
			Region region = gr.get(Region.class, Long.valueOf(request.getRegionId()));
			KmsKey kmsKey = kmsKeyService.generateNewKmsKey(region, request.getAlias(), request.getDescription());
			// The caller gets both the stored key's database id, which the list uses as item
			// value, and the KMS key value itself.
			return new CreateKmsKeyResponseDto(kmsKey.getId(), kmsKey.getKmsKey());
		}
		catch(Exception e) {
			throw new AwsEncryptionManagementException(e);
		}
	}
	
	/**
	 * Label example: alias "alias/app" with key "k1" gives "alias/app (k1)"; a null alias gives
	 * just "k1".
	 */
	private String getDisplayKeyString(String aliasKey, String key) {
		if(aliasKey != null)
			return aliasKey + " (" + key + ")";
		else
			return key;
	}
	
	
}
