/*
 * Reads stored EC2 key pairs by region and creates new ones in EC2, storing the result.
 * createKeyPair loads the region by its vid and calls EC2 CreateKeyPair with the discovery item's
 * credentials for that region. It then saves a KeyPair holding the returned name, key material and
 * fingerprint, with a uuid derived from the discovery item, region and key name. A duplicate-name
 * failure becomes a localized message naming the key pair and region, and any other failure is
 * wrapped as it is.
 */
package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.exception.KeyPairServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.KeyPair;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.hypervisors.aws.discovery.core.util.DiscoveryUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.CreateKeyPairRequest;
import software.amazon.awssdk.services.ec2.model.CreateKeyPairResponse;

@Service
public class KeyPairService {

    @Autowired
    private GenericResolver gr;

    public List<KeyPair> getByRegion(Region region) throws KeyPairServiceException {
        try {
            return gr.getMultipleByAttribute(KeyPair.class, null, "region", region);
        } catch (Throwable t) {
            throw new KeyPairServiceException(t);
        }
    }

    /**
     * Matches on region and name together, so the same name may exist in other regions.
     */
    public KeyPair getByRegionAndKeyName(Region region, final String keyName) throws KeyPairServiceException {
        try {
            return gr.getSingleByAttribute(KeyPair.class, null, "region", region, "name", keyName);
        } catch (Throwable t) {
            throw new KeyPairServiceException(t);
        }
    }

    @Transactional(readOnly = false)
    public KeyPair createKeyPair(String regionVid, final String keyPairName) throws KeyPairServiceException {
        // Declared outside the try so the duplicate message can name the region; it stays null if
        // the region lookup itself failed.
        String regionName = null;
        try {
            Region region = InventoryUtils.getExisting(gr, regionVid);
            regionName = region.getName();
            AwsDiscoveryItem di = region.getDiscoveryItem();
            CreateKeyPairResponse ckpResult;
            // The client is closed right after the call; only the response is used afterwards.
            try (Ec2Client ec2 = AwsUtils.createAmazonEC2(di.getAccessKey(), di.getSecretAccessKey(), region.getUuid())) {
                CreateKeyPairRequest createKeyPairRequest = CreateKeyPairRequest.builder().keyName(keyPairName).build();
                
                ckpResult = ec2.createKeyPair(createKeyPairRequest);
            }
            // One timestamp serves as both added and updated for a new key pair.
            DateTime now = DatetimeUtils.getCurrentDatetime();

            // Name and uuid come from the EC2 response rather than from the requested name.
            KeyPair keyPair = new KeyPair()
                .setUuid(DiscoveryUtils.toUuid(di, region.getUuid(), ckpResult.keyName()))
                .setRegion(region)
                .setName(ckpResult.keyName())
                .setKeyMaterial(ckpResult.keyMaterial())
                .setFingerprint(ckpResult.keyFingerprint())
                .setAdded(now)
                .setUpdated(now);
            keyPair.setCondition(Hierarchical.CONDITION.NORMAL);

            keyPair = gr.save(keyPair);

            return keyPair;
        } catch (Throwable t) {
            if (AwsUtils.isKeyPairDuplicatedException(t)) {
                throw new KeyPairServiceException(Lang.get("aws.services.inventory.duplicate.key.pair", keyPairName, regionName));
            } else {
                throw new KeyPairServiceException(t);
            }
        }
    }
}
